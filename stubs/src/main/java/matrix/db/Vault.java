// Stand-in for the platform's database kernel (matrix.db): a vault (a name; the in-memory database has one store).
package matrix.db;

public class Vault {
    private final String name;

    public Vault(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
