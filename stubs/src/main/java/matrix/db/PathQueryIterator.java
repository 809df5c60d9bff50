// Stand-in for the platform's database kernel (matrix.db): the results of a PathQuery.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class PathQueryIterator implements Iterator<PathWithSelect>, AutoCloseable {
    private final Iterator<PathWithSelect> it;

    PathQueryIterator(List<PathWithSelect> results) {
        this.it = results.iterator();
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public PathWithSelect next() {
        return it.next();
    }

    @Override
    public void close() {
    }
}
