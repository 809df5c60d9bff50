// Stand-in for the platform's database kernel (matrix.db): a business object with the values of the selects asked.
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.StringList;

public class BusinessObjectWithSelect extends BusinessObject {

    private final SelectValues values;

    BusinessObjectWithSelect(Database.Item it, List<String> selects) {
        super(it);
        values = new SelectValues(it, selects);
    }

    /** The values of a select joined by the character 7 ("" for a navigation without values), or null when the
     *  select was not asked or gives nothing (see Database.selectData). */
    @Override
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
