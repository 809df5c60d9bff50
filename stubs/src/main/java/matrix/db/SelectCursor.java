// Stand-in for the platform's database kernel (matrix.db): the common part of the cursors over select result lists.
package matrix.db;

import java.util.List;

abstract class SelectCursor<T> {
    private final List<T> list;
    private int index = -1;

    SelectCursor(List<T> list) {
        this.list = list;
    }

    /** Moves to the next element; false at the end. */
    public boolean next() {
        index++;
        return list != null && index < list.size();
    }

    public T obj() {
        return list.get(index);
    }
}
