// Stand-in for the platform's database kernel (matrix.db): a business object of the in-memory database, by id or
// physicalid (or by type/name/revision to be created), with its selects, attributes, interfaces and paths.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject extends ErrorObject<BusinessObject> {

    private String typeName;
    private String name;
    private String revision;
    private String vaultName;

    public BusinessObject(String id) {
        this.objectId = id;
    }

    /** An object to create (createAsComposee / create) or to find by type, name and revision. */
    public BusinessObject(String type, String name, String revision, String vault) {
        this.typeName = type;
        this.name = name;
        this.revision = revision;
        this.vaultName = vault;
    }

    BusinessObject(Database.Item it) {
        this.objectId = it.id;
        load(it);
    }

    private void load(Database.Item it) {
        synchronized (Database.LOCK) {
            typeName = it.type();
            name = it.basics.get("name");
            revision = it.basics.get("revision");
            vaultName = it.basics.get("vault");
        }
    }

    @Override
    Database.Item item() throws MatrixException {
        if (objectId == null && typeName != null) {
            synchronized (Database.LOCK) {
                for (Database.Item it : Database.all('B', typeName)) {
                    if (it.type().equals(typeName) && it.basics.get("name").equals(name)
                            && (revision == null || revision.equals(it.basics.get("revision")))) {
                        objectId = it.id;
                        return it;
                    }
                }
            }
            throw new MatrixException("Business object '" + typeName + "' '" + name + "' '" + revision + "' does not exist");
        }
        Database.Item it = super.item();
        if (it.kind != 'B') {
            throw new MatrixException("'" + objectId + "' is not a business object");
        }
        return it;
    }

    public void open(Context context) throws MatrixException {
        load(item());
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean exists(Context context) throws MatrixException {
        try {
            item();
            return true;
        } catch (MatrixException e) {
            return false;
        }
    }

    public static boolean exists(Context context, String id) throws MatrixException {
        Database.Item it = Database.find(id);
        return it != null && it.kind == 'B';
    }

    public String getObjectId() {
        return objectId;
    }

    public String getObjectId(Context context) throws MatrixException {
        return item().id;
    }

    public String getPhysicalId(Context context) throws MatrixException {
        return item().physicalid;
    }

    public String getTypeName() {
        return typeName;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getRevision() {
        return revision;
    }

    public String getVault() {
        return vaultName;
    }

    // ------------------------------------------------------------------ selects

    /** The values of a select joined by the character 7, "" when it has none. */
    public String select(Context context, String select) throws MatrixException {
        return String.join("\u0007", Database.select(item(), select));
    }

    public BusinessObjectWithSelect select(Context context, StringList selects) throws MatrixException {
        return new BusinessObjectWithSelect(item(), selects);
    }

    public BusinessObjectWithSelect select(Context context, StringList selects, boolean preserve) throws MatrixException {
        return select(context, selects);
    }

    /** A select read now on the stored object, as BusinessObjectWithSelect.getSelectData gives it. */
    public String getSelectData(String select) {
        Database.Item it = Database.find(objectId);
        List<String> v = it == null ? null : Database.selectData(it, select);
        return v == null ? null : String.join("\u0007", v);
    }

    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids, StringList selects)
            throws MatrixException {
        BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
        for (String id : ids) {
            Database.Item it = Database.get(id);
            if (it.kind != 'B') {
                throw new MatrixException("'" + id + "' is not a business object");
            }
            list.add(new BusinessObjectWithSelect(it, selects));
        }
        return list;
    }

    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids, StringList selects,
            boolean preserve) throws MatrixException {
        return getSelectBusinessObjectData(context, ids, selects);
    }

    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, StringList ids, StringList selects)
            throws MatrixException {
        return getSelectBusinessObjectData(context, ids.toArray(new String[0]), selects);
    }

    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, StringList ids, StringList selects,
            boolean preserve) throws MatrixException {
        return getSelectBusinessObjectData(context, ids.toArray(new String[0]), selects);
    }

    // ------------------------------------------------------------------ life cycle

    /** Creates the object given by type/name/revision with a policy. */
    public void create(Context context, String policy) throws MatrixException {
        Database.Item it = Database.createObject(context, typeName, name, revision, policy, vaultName, null, null);
        objectId = it.id;
        load(it);
    }

    /** Creates the object and connects it from its composer object with the given relationship. */
    public void createAsComposee(Context context, ComposeeParameters params) throws MatrixException {
        Database.Item composer = Database.get(params.composerId);
        String newName = params.name != null ? params.name : name;
        Database.Item it = Database.createObject(context, typeName, newName, revision == null ? "" : revision, params.policy,
                params.vault != null ? params.vault : composer.basics.get("vault"), null, null);
        objectId = it.id;
        if (params.attributes != null) {
            for (Attribute a : params.attributes) {
                Database.setAttribute(context, it, a.getName(), a.getValue());
            }
        }
        Database.connect(context, params.relType, composer, it, null, null);
        load(it);
    }

    public Relationship connect(Context context, RelationshipType relType, boolean isFrom, BusinessObject other)
            throws MatrixException {
        Database.Item me = item();
        Database.Item them = other.item();
        Database.Item rel = Database.connect(context, relType.getName(), isFrom ? me : them, isFrom ? them : me, null, null);
        return new Relationship(rel);
    }

    public RelationshipList getFromRelationship(Context context) throws MatrixException {
        Database.Item me = item();
        RelationshipList list = new RelationshipList();
        synchronized (Database.LOCK) {
            for (Database.Item r : Database.all('R', "*")) {
                if (r.fromEnd == me) {
                    list.add(new Relationship(r));
                }
            }
        }
        return list;
    }

    public void remove(Context context) throws MatrixException {
        Database.delete(context, item());
    }

    /** Deletes the paths of the given type that this object owns. */
    public void deleteAllPaths(Context context, String pathType) throws MatrixException {
        Database.Item me = item();
        List<Database.Item> owned = new ArrayList<>();
        synchronized (Database.LOCK) {
            for (Database.Item p : Database.all('P', pathType)) {
                if (p.pathOwner == me) {
                    owned.add(p);
                }
            }
        }
        for (Database.Item p : owned) {
            Database.delete(context, p);
        }
    }

    /** Adds a path of the given type owned by this object; returns the new path's id. */
    public String addPath(Context context, String pathType, Path.Element[] elements, AttributeList attributes)
            throws MatrixException {
        java.util.Map<String, String> values = new java.util.LinkedHashMap<>();
        if (attributes != null) {
            for (Attribute a : attributes) {
                values.put(a.getName(), a.getValue());
            }
        }
        return Database.addPath(context, pathType, item(), java.util.Arrays.asList(elements), values, null).id;
    }

    /** Writes the name/revision/type set through change calls; the in-memory objects are written at once. */
    public void update(Context context) throws MatrixException {
        item();
    }

    public void lockForUpdate(Context context) throws MatrixException {
        item();
    }

    /** Moves the object to the next state of its policy. */
    public void promote(Context context) throws MatrixException {
        Database.Item it = item();
        Database.Admin policy = Database.admin(Database.POLICY, it.basics.get("policy"));
        int i = policy == null ? -1 : policy.states.indexOf(it.basics.get("current"));
        if (i < 0 || i + 1 >= policy.states.size()) {
            throw new MatrixException("Business object '" + it.physicalid + "' cannot be promoted from state '"
                    + it.basics.get("current") + "'");
        }
        Database.setBasic(context, it, "current", policy.states.get(i + 1));
    }
}
