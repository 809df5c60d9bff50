// Stand-in for the platform's database kernel (matrix.db): a cursor over a RelationshipWithSelectList.
package matrix.db;

public class RelationshipWithSelectItr extends SelectCursor<RelationshipWithSelect> {

    public RelationshipWithSelectItr(RelationshipWithSelectList list) {
        super(list);
    }
}
