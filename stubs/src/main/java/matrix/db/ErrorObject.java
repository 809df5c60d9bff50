// Stand-in for the platform's database kernel (matrix.db): the common base of business objects and connections (their attributes and interfaces).
package matrix.db;

import matrix.util.MatrixException;

public abstract class ErrorObject<T> {

    /** id or physicalid given at construction, or set when the object is created. */
    protected String objectId;
    protected boolean open;

    public abstract String getName();

    public void close(Context context) throws MatrixException {
        open = false;
    }

    /** The stored item, or a MatrixException naming the id. */
    Database.Item item() throws MatrixException {
        return Database.get(objectId);
    }

    // ------------------------------------------------------------------ attributes and interfaces

    public Attribute getAttributeValues(Context context, String attribute, boolean withDefault) throws MatrixException {
        Database.Item it = item();
        synchronized (Database.LOCK) {
            if (!it.attributes.containsKey(attribute)) {
                throw new MatrixException("Attribute '" + attribute + "' is not on '" + it.type() + "'");
            }
            return new Attribute(new AttributeType(attribute), it.attributes.get(attribute));
        }
    }

    public void setAttributeValue(Context context, String attribute, String value) throws MatrixException {
        Database.setAttribute(context, item(), attribute, value);
    }

    public void setAttributes(Context context, AttributeList attributes) throws MatrixException {
        Database.Item it = item();
        for (Attribute a : attributes) {
            Database.setAttribute(context, it, a.getName(), a.getValue());
        }
    }

    public void addBusinessInterface(Context context, BusinessInterface businessInterface) throws MatrixException {
        Database.addInterface(context, item(), businessInterface.getName());
    }

    public void removeBusinessInterface(Context context, BusinessInterface businessInterface) throws MatrixException {
        Database.removeInterface(context, item(), businessInterface.getName());
    }
}
