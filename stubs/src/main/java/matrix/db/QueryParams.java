// Stand-in for the platform's database kernel (matrix.db): a business object query by ids or where clause.
package matrix.db;

import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class QueryParams {
    private List<String> ids;
    private List<String> selects;
    private String where;

    public static QueryParams getParams() {
        return new QueryParams();
    }

    public QueryParams setIds(StringList ids) {
        this.ids = ids;
        return this;
    }

    public QueryParams setSelectStatements(List<String> selects) {
        this.selects = selects;
        return this;
    }

    public QueryParams setWhereExpression(String where) {
        this.where = where;
        return this;
    }

    /** Whether $n substitution applies to the where clause; the clauses given here carry none. */
    public QueryParams setSubstitute(boolean substitute) {
        return this;
    }

    public QueryIterator exec(Context context) throws MatrixException {
        return new QueryIterator(Query.find("*", where, ids, selects, null));
    }
}
