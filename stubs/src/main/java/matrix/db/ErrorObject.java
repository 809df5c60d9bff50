// Stand-in for the platform's database kernel (matrix.db): the common base of business objects and connections.
package matrix.db;

import matrix.util.MatrixException;

public abstract class ErrorObject<T> {

    /** id or physicalid given at construction, or set when the object is created. */
    protected String objectId;
    protected boolean open;

    public abstract String getName();

    /** The stored item, or a MatrixException naming the id. */
    Database.Item item() throws MatrixException {
        return Database.get(objectId);
    }
}
