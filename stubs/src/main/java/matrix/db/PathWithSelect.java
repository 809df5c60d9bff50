// Stand-in for the platform's database kernel (matrix.db): a path with the values of the selects asked.
package matrix.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.StringList;

public class PathWithSelect extends Path {

    private final Map<String, List<String>> data = new LinkedHashMap<>();

    PathWithSelect(Database.Item it, List<String> selects) {
        super(it.id);
        if (selects != null) {
            for (String s : selects) {
                data.put(s, Database.selectData(it, s));
            }
        }
    }

    /** The values of a select joined by the character 7 ("" for a navigation without values), or null when the
     *  select was not asked or gives nothing (see Database.selectData). */
    public String getSelectData(String select) {
        List<String> v = data.get(select);
        return v == null ? null : String.join("\u0007", v);
    }

    /** Every value of a select, or null when the select was not asked or gives nothing. */
    public StringList getSelectDataList(String select) {
        List<String> v = data.get(select);
        return v == null ? null : new StringList(v);
    }
}
