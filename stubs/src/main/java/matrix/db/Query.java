// Stand-in for the platform's database kernel (matrix.db): a query of business objects by type and where clause.
package matrix.db;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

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
        List<Database.Item> items = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                Database.Item it = Database.get(id);
                if (it.kind == 'B') {
                    items.add(it);
                }
            }
        } else {
            items.addAll(Database.all('B', type));
        }
        List<BusinessObjectWithSelect> found = new ArrayList<>();
        for (Database.Item it : items) {
            if (Database.where(it, where)) {
                found.add(new BusinessObjectWithSelect(it, selects));
            }
        }
        if (orderBy != null && !orderBy.isEmpty()) {
            found.sort(Comparator.comparing(b -> String.join("|", orderValues(b, orderBy))));
        }
        return found;
    }

    private static List<String> orderValues(BusinessObjectWithSelect b, List<String> orderBy) {
        List<String> v = new ArrayList<>();
        Database.Item it = Database.find(b.getObjectId());
        for (String s : orderBy) {
            v.addAll(Database.select(it, s));
        }
        return v;
    }

    public void close(Context context) {
    }
}
