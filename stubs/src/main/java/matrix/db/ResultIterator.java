// Stand-in for the platform's database kernel (matrix.db): the common part of the query result iterators.
package matrix.db;

import java.util.Iterator;
import java.util.List;

abstract class ResultIterator<T> implements Iterator<T>, AutoCloseable {
    final List<T> results;
    private final Iterator<T> it;

    ResultIterator(List<T> results) {
        this.results = results;
        this.it = results.iterator();
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public T next() {
        return it.next();
    }

    @Override
    public void close() {
    }
}
