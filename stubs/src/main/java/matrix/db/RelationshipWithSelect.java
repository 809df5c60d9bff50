// Stand-in for the platform's database kernel (matrix.db): a connection with the values of the selects asked.
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.StringList;

public class RelationshipWithSelect extends Relationship {

    private final SelectValues values;

    RelationshipWithSelect(Database.Item it, List<String> selects) {
        super(it);
        values = new SelectValues(it, null);
        if (selects != null) {
            for (String s : selects) {
                values.data.put(s, Database.selectData(it, s));
                // as on the platform, a select with a where clause is also read back under its key without the clause
                values.data.putIfAbsent(withoutWhere(s), values.data.get(s));
            }
        }
    }

    /** An id that is no connection: no select has a value. */
    RelationshipWithSelect(String id) {
        super(id);
        values = new SelectValues(null, null);
    }

    /** from[R|where].rest gives from[R].rest. */
    private static String withoutWhere(String select) {
        StringBuilder out = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < select.length(); i++) {
            char c = select.charAt(i);
            if (c == '|' && depth == 1) {
                int d = 1;
                while (i + 1 < select.length() && d > 0) {
                    char x = select.charAt(++i);
                    d += x == '[' ? 1 : x == ']' ? -1 : 0;
                }
                out.append(']');
                depth = 0;
                continue;
            }
            depth += c == '[' ? 1 : c == ']' ? -1 : 0;
            out.append(c);
        }
        return out.toString();
    }

    /** The values of a select joined by the character 7 ("" for a navigation without values), or null when the
     *  select was not asked or gives nothing (see Database.selectData). */
    public String getSelectData(String select) {
        return values.joined(select);
    }

    /** Every value of a select, or null when the select was not asked or gives nothing. */
    public StringList getSelectDataList(String select) {
        return values.list(select);
    }

    public Map<String, List<String>> getSelectData() {
        return values.data;
    }
}
