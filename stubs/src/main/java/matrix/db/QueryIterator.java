// Stand-in for the platform's database kernel (matrix.db): the results of a business object query.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class QueryIterator extends ResultIterator<BusinessObjectWithSelect> implements Iterable<BusinessObjectWithSelect> {

    QueryIterator(List<BusinessObjectWithSelect> results) {
        super(results);
    }

    @Override
    public Iterator<BusinessObjectWithSelect> iterator() {
        return results.iterator();
    }
}
