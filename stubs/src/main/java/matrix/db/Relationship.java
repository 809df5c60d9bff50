// Stand-in for the platform's database kernel (matrix.db): a connection of the in-memory database (from/to an object
// or a connection), by id or physicalid, with its selects, attributes, interfaces and paths.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Relationship extends ErrorObject<Relationship> {

    private String typeName;

    public Relationship(String id) {
        this.objectId = id;
    }

    Relationship(Database.Item it) {
        this.objectId = it.id;
        this.typeName = it.type();
    }

    @Override
    Database.Item item() throws MatrixException {
        Database.Item it = super.item();
        if (it.kind != 'R') {
            throw new MatrixException("'" + objectId + "' is not a connection");
        }
        return it;
    }

    public void open(Context context) throws MatrixException {
        typeName = item().type();
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean exists(Context context) throws MatrixException {
        Database.Item it = Database.find(objectId);
        return it != null && it.kind == 'R';
    }

    public static boolean exists(Context context, String id) throws MatrixException {
        Database.Item it = Database.find(id);
        return it != null && it.kind == 'R';
    }

    /** The connection's id. */
    @Override
    public String getName() {
        return objectId;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getPhysicalId(Context context) throws MatrixException {
        return item().physicalid;
    }

    /** The object at the from end (null when the end is a connection). */
    public BusinessObject getFrom() {
        Database.Item end = end(true);
        return end != null && end.kind == 'B' ? new BusinessObject(end) : null;
    }

    /** The object at the to end (null when the end is a connection). */
    public BusinessObject getTo() {
        Database.Item end = end(false);
        return end != null && end.kind == 'B' ? new BusinessObject(end) : null;
    }

    /** An end of the connection; like the platform's, this read declares no checked exception. */
    private Database.Item end(boolean from) {
        try {
            return from ? item().fromEnd : item().toEnd;
        } catch (MatrixException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------ selects

    /** The values of a select joined by the character 7, "" when it has none. */
    public String select(Context context, String select) throws MatrixException {
        return String.join("\u0007", Database.select(item(), select));
    }

    public static RelationshipWithSelectList getSelectRelationshipData(Context context, String[] ids, StringList selects)
            throws MatrixException {
        RelationshipWithSelectList list = new RelationshipWithSelectList();
        for (String id : ids) {
            // as on the platform, an id that is no connection comes back without data
            Database.Item it = Database.find(id);
            list.add(it != null && it.kind == 'R' ? new RelationshipWithSelect(it, selects) : new RelationshipWithSelect(id));
        }
        return list;
    }

    public static RelationshipWithSelectList getSelectRelationshipData(Context context, StringList ids, StringList selects)
            throws MatrixException {
        return getSelectRelationshipData(context, ids.toArray(new String[0]), selects);
    }

    public static RelationshipWithSelectList getSelectRelationshipData(Context context, StringList ids, StringList selects,
            boolean preserve) throws MatrixException {
        return getSelectRelationshipData(context, ids.toArray(new String[0]), selects);
    }

    // ------------------------------------------------------------------ attributes and interfaces

    public void setAttributeValues(Context context, AttributeList attributes) throws MatrixException {
        setAttributes(context, attributes);
    }

    // ------------------------------------------------------------------ life cycle

    /** Deletes the connection (with the connections and paths resting on it). */
    public void remove(Context context) throws MatrixException {
        Database.delete(context, item());
    }

    /** Adds a path owned by this connection; returns the new path's id. */
    public String addPath(Context context, AddPathParams params) throws MatrixException {
        Database.Item owner = params.owningObjectId != null ? Database.get(params.owningObjectId) : item();
        return Database.addPath(context, params.pathType, owner, params.elements, null, null).id;
    }
}
