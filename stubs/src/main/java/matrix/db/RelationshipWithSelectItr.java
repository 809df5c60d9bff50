// Stand-in for the platform's database kernel (matrix.db): a cursor over a RelationshipWithSelectList.
package matrix.db;

public class RelationshipWithSelectItr {
    private final RelationshipWithSelectList list;
    private int index = -1;

    public RelationshipWithSelectItr(RelationshipWithSelectList list) {
        this.list = list;
    }

    /** Moves to the next element; false at the end. */
    public boolean next() {
        index++;
        return list != null && index < list.size();
    }

    public RelationshipWithSelect obj() {
        return list.get(index);
    }
}
