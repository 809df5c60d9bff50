// Stand-in for the platform's database kernel (matrix.db): a path, an ordered list of objects/connections owned by
// an object or a connection (semantic relations, configuration context, static mapping filter ...).
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Path {

    /** One element of a path: its order, its kind (1 object, 2 connection) and its identifiers. */
    public static class Element {
        public final int order;
        final int kind;
        public final String Type;
        public final String PhysicalId;
        final String majorId;
        final String logicalId;
        final String cestamp;
        final boolean deleted;

        public Element(int order, int kind, String type, String physicalId, String majorId, String logicalId,
                String cestamp, boolean deleted) {
            this.order = order;
            this.kind = kind;
            this.Type = type;
            this.PhysicalId = physicalId;
            this.majorId = majorId;
            this.logicalId = logicalId;
            this.cestamp = cestamp;
            this.deleted = deleted;
        }

        public String getPhysicalId() {
            return PhysicalId;
        }

    }

    private final String id;

    public Path(String id) {
        this.id = id;
    }

    Database.Item item() throws MatrixException {
        Database.Item it = Database.get(id);
        if (it.kind != 'P') {
            throw new MatrixException("'" + id + "' is not a path");
        }
        return it;
    }

    /** The path's id. */
    public String getName() {
        return id;
    }

    public void open(Context context) throws MatrixException {
        item();
    }

    public void remove(Context context) throws MatrixException {
        Database.delete(context, item());
    }

    /** Replaces the elements at the given indexes by the given elements, in order. */
    public void modifyPath(Context context, int[] indexes, java.util.List<Element> elements) throws MatrixException {
        Database.modifyPathElements(context, item(), indexes, elements);
    }

    public static void remove(Context context, String[] ids) throws MatrixException {
        for (String id : ids) {
            new Path(id).remove(context);
        }
    }

    public static PathWithSelectList getSelectPathData(Context context, String[] ids, StringList selects)
            throws MatrixException {
        PathWithSelectList list = new PathWithSelectList();
        for (String id : ids) {
            list.add(new PathWithSelect(new Path(id).item(), selects));
        }
        return list;
    }

    public static PathWithSelectList getSelectPathData(Context context, String[] ids, StringList selects, boolean preserve)
            throws MatrixException {
        return getSelectPathData(context, ids, selects);
    }
}
