/*
 * The few string checks the recognizers need, null-safe so callers can pass service fields as
 * they arrive.
 */
package text;

import java.util.Locale;

public final class Strings {
    private Strings() {
    }

    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    public static boolean contains(String value, String part, boolean ignoreCase) {
        if (value == null || part == null) {
            return false;
        }
        if (!ignoreCase) {
            return value.contains(part);
        }
        return value.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }
}
