// Stand-in for the platform's database kernel (matrix.db): a query of connections by type and where clause.
package matrix.db;

import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class RelationshipQuery {
    private String type = "*";
    private String where;

    public void setRelationshipType(String type) {
        this.type = type;
    }

    public void setWhereExpression(String where) {
        this.where = where;
    }

    public void setVaultPattern(String vaultPattern) {
    }

    public void open(Context context) {
    }

    public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
        return getIterator(context, selects, pageSize, null, false);
    }

    /** Runs the query; orderBy lists selects whose values sort the results. */
    public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize, StringList orderBy,
            boolean unique) throws MatrixException {
        return new RelationshipQueryIterator(find(type, where, null, selects, orderBy));
    }

    static List<RelationshipWithSelect> find(String type, String where, List<String> ids, List<String> selects,
            List<String> orderBy) throws MatrixException {
        return Query.find('R', type, where, ids, orderBy, it -> new RelationshipWithSelect(it, selects));
    }

    public void close(Context context) {
    }
}
