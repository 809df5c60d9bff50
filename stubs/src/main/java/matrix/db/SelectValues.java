// Stand-in for the platform's database kernel (matrix.db): the values of the selects asked, kept by the *WithSelect classes.
package matrix.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.StringList;

final class SelectValues {
    final Map<String, List<String>> data = new LinkedHashMap<>();

    SelectValues(Database.Item it, List<String> selects) {
        if (selects != null) {
            for (String s : selects) {
                data.put(s, Database.selectData(it, s));
            }
        }
    }

    /** The values of a select joined by the character 7 ("" for a navigation without values), or null when the
     *  select was not asked or gives nothing (see Database.selectData). */
    String joined(String select) {
        List<String> v = data.get(select);
        return v == null ? null : String.join("\u0007", v);
    }

    /** Every value of a select, or null when the select was not asked or gives nothing. */
    StringList list(String select) {
        List<String> v = data.get(select);
        return v == null ? null : new StringList(v);
    }
}
