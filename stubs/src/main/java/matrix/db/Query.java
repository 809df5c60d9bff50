// Stand-in for the platform's database kernel (matrix.db): a query of business objects by type and where clause.
package matrix.db;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Query {
    private String type = "*";
    private String where;

    public Query() {
    }

    /** A named query (the name only labels it). */
    public Query(String name) {
    }

    public void setBusinessObjectType(String type) {
        this.type = type;
    }

    public void setWhereExpression(String where) {
        this.where = where;
    }

    public QueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
        return getIterator(context, selects, pageSize, null, false);
    }

    /** Runs the query; orderBy lists selects whose values sort the results. */
    public QueryIterator getIterator(Context context, StringList selects, short pageSize, StringList orderBy, boolean unique)
            throws MatrixException {
        return new QueryIterator(find(type, where, null, selects, orderBy));
    }

    static List<BusinessObjectWithSelect> find(String type, String where, List<String> ids, List<String> selects,
            List<String> orderBy) throws MatrixException {
        return find('B', type, where, ids, orderBy, it -> new BusinessObjectWithSelect(it, selects));
    }

    /** The stored items of a kind ('B' objects, 'R' connections), the given ids or else all of the type, that meet the
     *  where clause, sorted by the values of the orderBy selects, each made into a result. */
    static <T> List<T> find(char kind, String type, String where, List<String> ids, List<String> orderBy,
            Function<Database.Item, T> result) throws MatrixException {
        List<Database.Item> items = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                Database.Item it = Database.get(id);
                if (it.kind == kind) {
                    items.add(it);
                }
            }
        } else {
            items.addAll(Database.all(kind, type));
        }
        List<Database.Item> kept = new ArrayList<>();
        for (Database.Item it : items) {
            if (Database.where(it, where)) {
                kept.add(it);
            }
        }
        if (orderBy != null && !orderBy.isEmpty()) {
            kept.sort(Comparator.comparing(it -> String.join("|", orderValues(it, orderBy))));
        }
        List<T> found = new ArrayList<>();
        for (Database.Item it : kept) {
            found.add(result.apply(it));
        }
        return found;
    }

    private static List<String> orderValues(Database.Item it, List<String> orderBy) {
        List<String> v = new ArrayList<>();
        for (String s : orderBy) {
            v.addAll(Database.select(it, s));
        }
        return v;
    }

    public void close(Context context) {
    }
}
