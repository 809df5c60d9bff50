// Stand-in for the platform's database kernel (matrix.db): a query of paths by type, elements and where clause.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Filters stored paths by type, criterion and where clause in memory; unlike the platform's query,
 * this stub ignores the vault pattern, page size, orderBy and unique arguments, and close does
 * nothing.
 */
public class PathQuery {

    /** How the criterion ids are compared with the path's elements. */
    public enum QueryKind {
        ENDS_WITH, ENDS_WITH_ANY, CONTAINS_ANY
    }

    public static final QueryKind ENDS_WITH = QueryKind.ENDS_WITH;
    public static final QueryKind ENDS_WITH_ANY = QueryKind.ENDS_WITH_ANY;

    private String pathType = "*";
    private String where;
    private QueryKind kind;
    private List<String> ids;

    public void setPathType(String pathType) {
        this.pathType = pathType;
    }

    public void setVaultPattern(String vaultPattern) {
    }

    public void setWhereExpression(String where) {
        this.where = where;
    }

    public void setCriterion(QueryKind kind, List<String> ids) {
        this.kind = kind;
        this.ids = ids;
    }

    public PathQueryIterator getIterator(Context context, StringList selects, short pageSize, StringList orderBy,
            boolean unique) throws MatrixException {
        List<PathWithSelect> found = new ArrayList<>();
        for (Database.Item p : Database.all('P', pathType)) {
            if (matches(p) && Database.where(p, where)) {
                found.add(new PathWithSelect(p, selects));
            }
        }
        return new PathQueryIterator(found);
    }

    private boolean matches(Database.Item p) {
        if (kind == null) {
            return true;
        }
        List<Database.Item> e = p.elements;
        switch (kind) {
            case ENDS_WITH:
                if (ids.size() > e.size()) {
                    return false;
                }
                for (int i = 0; i < ids.size(); i++) {
                    if (!is(e.get(e.size() - ids.size() + i), ids.get(i))) {
                        return false;
                    }
                }
                return true;
            case ENDS_WITH_ANY:
                return !e.isEmpty() && ids.stream().anyMatch(id -> is(e.get(e.size() - 1), id));
            default:
                return e.stream().anyMatch(el -> ids.stream().anyMatch(id -> is(el, id)));
        }
    }

    private static boolean is(Database.Item it, String id) {
        return it.id.equals(id) || it.physicalid.equals(id);
    }

    public void close(Context context) {
    }
}
