// Stand-in for the platform's database kernel (matrix.db): a list of connections.
package matrix.db;

import java.util.ArrayList;

public class RelationshipList extends ArrayList<Relationship> {
}
