// Stand-in for the platform's database kernel (matrix.util): message formatting with named placeholders.
package matrix.util;

public class StringResource {

    /** Replaces the placeholder ${key} in message by value. */
    public static String format(String message, String key, String value) {
        return message == null ? null : message.replace("${" + key + "}", value == null ? "" : value);
    }
}
