// Stand-in for the platform's database kernel (matrix.db): the results of a connection query.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class RelationshipQueryIterator extends ResultIterator<RelationshipWithSelect> implements Iterable<RelationshipWithSelect> {

    RelationshipQueryIterator(List<RelationshipWithSelect> results) {
        super(results);
    }

    @Override
    public Iterator<RelationshipWithSelect> iterator() {
        return results.iterator();
    }
}
