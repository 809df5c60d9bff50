// Stand-in for the platform's database kernel (matrix.db): the result list of a business object select or query.
package matrix.db;

import java.util.ArrayList;

public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {

    public BusinessObjectWithSelect getElement(int index) {
        return get(index);
    }

    public BusinessObjectWithSelect firstElement() {
        return get(0);
    }
}
