// Stand-in for the platform's database kernel (matrix.db): an interface of the schema, added to objects/connections.
package matrix.db;

import java.util.ArrayList;

import matrix.util.MatrixException;

public class BusinessInterface {

    /** The interfaces of the schema. */
    public static class BusinessInterfaceList extends ArrayList<BusinessInterface> {
        public BusinessInterface find(String name) {
            for (BusinessInterface bi : this) {
                if (bi.getName().equals(name)) {
                    return bi;
                }
            }
            return null;
        }
    }

    private final String name;

    /** An interface of the schema by name (the in-memory database has one vault). */
    public BusinessInterface(String name, Vault vault) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static BusinessInterfaceList getBusinessInterfaces(Context context) throws MatrixException {
        BusinessInterfaceList list = new BusinessInterfaceList();
        synchronized (Database.LOCK) {
            for (Database.Admin a : Database.ADMINS.values()) {
                if (Database.INTERFACE.equals(a.kind)) {
                    list.add(new BusinessInterface(a.name, context.getVault()));
                }
            }
        }
        return list;
    }
}
