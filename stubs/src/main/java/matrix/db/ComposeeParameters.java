// Stand-in for the platform's database kernel (matrix.db): how to create an object owned by a composer object.
package matrix.db;

public class ComposeeParameters {
    String policy;
    String relType;
    String composerId;
    String name;
    String vault;
    AttributeList attributes;

    public ComposeeParameters setPolicy(String policy) {
        this.policy = policy;
        return this;
    }

    public ComposeeParameters setRelType(String relType) {
        this.relType = relType;
        return this;
    }

    /** The id of the owning (composer) object: the connection goes from it to the new object. */
    public ComposeeParameters setComposerId(String composerId) {
        this.composerId = composerId;
        return this;
    }

    public ComposeeParameters setName(String name) {
        this.name = name;
        return this;
    }

    public ComposeeParameters setVault(String vault) {
        this.vault = vault;
        return this;
    }

    public ComposeeParameters setAttributeList(AttributeList attributes) {
        this.attributes = attributes;
        return this;
    }
}
