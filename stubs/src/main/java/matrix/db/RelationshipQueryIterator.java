// Stand-in for the platform's database kernel (matrix.db): the results of a connection query.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class RelationshipQueryIterator implements Iterator<RelationshipWithSelect>, Iterable<RelationshipWithSelect>,
        AutoCloseable {
    private final List<RelationshipWithSelect> results;
    private final Iterator<RelationshipWithSelect> it;

    RelationshipQueryIterator(List<RelationshipWithSelect> results) {
        this.results = results;
        this.it = results.iterator();
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public RelationshipWithSelect next() {
        return it.next();
    }

    @Override
    public Iterator<RelationshipWithSelect> iterator() {
        return results.iterator();
    }

    @Override
    public void close() {
    }
}
