// Stand-in for the platform's database kernel (matrix.util): the kernel's list, base of StringList.
package matrix.util;

import java.util.ArrayList;
import java.util.Collection;

public class List<E> extends ArrayList<E> {

    public List() {
    }

    public List(int capacity) {
        super(capacity);
    }

    public List(Collection<E> values) {
        super(values);
    }
}
