// Stand-in for the platform's database kernel (matrix.db): a cursor over a BusinessObjectWithSelectList.
package matrix.db;

public class BusinessObjectWithSelectItr extends SelectCursor<BusinessObjectWithSelect> {

    public BusinessObjectWithSelectItr(BusinessObjectWithSelectList list) {
        super(list);
    }
}
