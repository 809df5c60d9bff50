// Stand-in for the platform's database kernel (matrix.db): a path with the values of the selects asked.
package matrix.db;

import java.util.List;

import matrix.util.StringList;

public class PathWithSelect extends Path {

    private final SelectValues values;

    PathWithSelect(Database.Item it, List<String> selects) {
        super(it.id);
        values = new SelectValues(it, selects);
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
}
