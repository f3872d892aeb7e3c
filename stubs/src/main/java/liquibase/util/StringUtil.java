// Stand-in for the host's StringUtil: the string helpers that the plug-in calls.
package liquibase.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtil {
    public static String trimToEmpty(String string) {
        return string == null ? "" : string.trim();
    }

    public static String join(Collection<String> collection, String delimiter) {
        return String.join(delimiter, collection);
    }

    /** Splits on the delimiter, trims each part and leaves out the empty ones. */
    public static List<String> splitAndTrim(String string, String delimiter) {
        List<String> parts = new ArrayList<>();
        for (String part : string.split(Pattern.quote(delimiter))) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }
}
