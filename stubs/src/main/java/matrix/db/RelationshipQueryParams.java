// Stand-in for the platform's database kernel (matrix.db): a connection query by ids.
package matrix.db;

import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Looks up the set ids' connections via RelationshipQuery.find, with no where clause or sorting.
 */
public class RelationshipQueryParams {
    private List<String> ids;
    private List<String> selects;

    public static RelationshipQueryParams getParams() {
        return new RelationshipQueryParams();
    }

    public RelationshipQueryParams setIds(StringList ids) {
        this.ids = ids;
        return this;
    }

    public RelationshipQueryParams setSelectStatements(List<String> selects) {
        this.selects = selects;
        return this;
    }

    public RelationshipQueryIterator exec(Context context) throws MatrixException {
        return new RelationshipQueryIterator(RelationshipQuery.find("*", null, ids, selects, null));
    }
}
