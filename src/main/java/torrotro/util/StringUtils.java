package torrotro.util;

import java.util.List;

public class StringUtils {

    /**
     * "[a, b]" for a list of a and b; "[]" for null.
     */
    public static String listToString(List<String> list) {
        return list == null ? "[]" : "[" + String.join(", ", list) + "]";
    }
}
