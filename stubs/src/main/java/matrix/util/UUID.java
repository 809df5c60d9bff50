// Stand-in for the platform's database kernel (matrix.util): new unique identifiers.
package matrix.util;

import java.util.Locale;

public class UUID {

    /** A new identifier as 32 upper case hexadecimal characters. */
    public static String getNewUUIDHEXString() {
        return java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }
}
