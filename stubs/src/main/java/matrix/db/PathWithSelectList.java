// Stand-in for the platform's database kernel (matrix.db): the result list of a path select or query.
package matrix.db;

import java.util.ArrayList;

public class PathWithSelectList extends ArrayList<PathWithSelect> {
}
