// Stand-in for the platform's database kernel (matrix.db): what a new path holds (type, owner, elements).
package matrix.db;

import java.util.ArrayList;
import java.util.List;

public class AddPathParams {
    String owningObjectId;
    String pathType;
    final List<Path.Element> elements = new ArrayList<>();

    public AddPathParams setOwningObjectId(String owningObjectId) {
        this.owningObjectId = owningObjectId;
        return this;
    }

    public AddPathParams setPathType(String pathType) {
        this.pathType = pathType;
        return this;
    }

    public AddPathParams addPathElement(Path.Element element) {
        elements.add(element);
        return this;
    }
}
