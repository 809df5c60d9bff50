// Stand-in for the platform's database kernel (matrix.db): the results of a PathQuery.
package matrix.db;

import java.util.List;

public class PathQueryIterator extends ResultIterator<PathWithSelect> {

    PathQueryIterator(List<PathWithSelect> results) {
        super(results);
    }
}
