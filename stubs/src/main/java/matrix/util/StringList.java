// Stand-in for the platform's database kernel (matrix.util): a list of strings (select lists, ids, values).
package matrix.util;

import java.util.Arrays;
import java.util.Collection;

/**
 * A growable string list over ArrayList, built empty, from one value, an array or a collection,
 * with static factories, accessors and copies out to a list or array.
 */
public class StringList extends List<String> {

    public StringList() {
    }

    public StringList(int capacity) {
        super(capacity);
    }

    public StringList(String value) {
        add(value);
    }

    public StringList(String[] values) {
        super(Arrays.asList(values));
    }

    public StringList(Collection<String> values) {
        super(values);
    }

    public static StringList create(String... values) {
        return new StringList(values);
    }

    public static StringList create(Collection<String> values) {
        return new StringList(values);
    }

    public static StringList asList(String... values) {
        return new StringList(values);
    }

    public static StringList asList(Collection<String> values) {
        return new StringList(values);
    }

    /** The list itself, or an empty list for null. */
    public static StringList checkForNull(StringList list) {
        return list == null ? new StringList() : list;
    }

    public void addElement(String value) {
        add(value);
    }

    public String getElement(int index) {
        return get(index);
    }

    public java.util.List<String> toList() {
        return new java.util.ArrayList<>(this);
    }

    public String[] toStringArray() {
        return toArray(new String[0]);
    }
}
