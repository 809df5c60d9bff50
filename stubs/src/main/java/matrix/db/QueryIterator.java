// Stand-in for the platform's database kernel (matrix.db): the results of a business object query.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class QueryIterator implements Iterator<BusinessObjectWithSelect>, Iterable<BusinessObjectWithSelect>, AutoCloseable {
    private final List<BusinessObjectWithSelect> results;
    private final Iterator<BusinessObjectWithSelect> it;

    QueryIterator(List<BusinessObjectWithSelect> results) {
        this.results = results;
        this.it = results.iterator();
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public BusinessObjectWithSelect next() {
        return it.next();
    }

    @Override
    public Iterator<BusinessObjectWithSelect> iterator() {
        return results.iterator();
    }

    @Override
    public void close() {
    }
}
