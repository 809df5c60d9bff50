// Stand-in for the platform's database kernel (matrix.db): a cursor over a BusinessObjectWithSelectList.
package matrix.db;

public class BusinessObjectWithSelectItr {
    private final BusinessObjectWithSelectList list;
    private int index = -1;

    public BusinessObjectWithSelectItr(BusinessObjectWithSelectList list) {
        this.list = list;
    }

    /** Moves to the next element; false at the end. */
    public boolean next() {
        index++;
        return list != null && index < list.size();
    }

    public BusinessObjectWithSelect obj() {
        return list.get(index);
    }
}
