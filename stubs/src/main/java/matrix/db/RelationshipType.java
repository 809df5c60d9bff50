// Stand-in for the platform's database kernel (matrix.db): a relationship type name.
package matrix.db;

public class RelationshipType {
    private final String name;

    public RelationshipType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
