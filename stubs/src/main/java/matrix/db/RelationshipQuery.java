// Stand-in for the platform's database kernel (matrix.db): a query of connections by type and where clause.
package matrix.db;

import java.util.ArrayList;
import java.util.Comparator;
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
        List<Database.Item> items = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                Database.Item it = Database.get(id);
                if (it.kind == 'R') {
                    items.add(it);
                }
            }
        } else {
            items.addAll(Database.all('R', type));
        }
        List<RelationshipWithSelect> found = new ArrayList<>();
        for (Database.Item it : items) {
            if (Database.where(it, where)) {
                found.add(new RelationshipWithSelect(it, selects));
            }
        }
        if (orderBy != null && !orderBy.isEmpty()) {
            found.sort(Comparator.comparing(r -> {
                List<String> v = new ArrayList<>();
                Database.Item it = Database.find(r.getName());
                for (String s : orderBy) {
                    v.addAll(Database.select(it, s));
                }
                return String.join("|", v);
            }));
        }
        return found;
    }

    public void close(Context context) {
    }
}
