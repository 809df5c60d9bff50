// Stand-in for the platform's database kernel (matrix.db): a list of attribute values to write.
package matrix.db;

import java.util.ArrayList;

public class AttributeList extends ArrayList<Attribute> {

    public AttributeList() {
    }

    public AttributeList(int capacity) {
        super(capacity);
    }

    public void addElement(Attribute attribute) {
        add(attribute);
    }
}
