// Stand-in for the platform's database kernel (matrix.db): the result list of a connection select or query.
package matrix.db;

import java.util.ArrayList;

public class RelationshipWithSelectList extends ArrayList<RelationshipWithSelect> {

    public RelationshipWithSelect getElement(int index) {
        return get(index);
    }
}
