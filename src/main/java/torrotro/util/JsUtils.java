package torrotro.util;

public class JsUtils {

    /**
     * A copy of JavaScript source in which the contents of string literals and comments are
     * blanked, so that the brackets in them are not counted. The length stays the same.
     */
    public static char[] blankNonCode(char[] source) {
        char[] result = source.clone();
        int i = 0;
        while (i < result.length) {
            char c = result[i];
            char next = i + 1 < result.length ? result[i + 1] : 0;
            if (c == '/' && next == '/') {
                while (i < result.length && result[i] != '\n') {
                    result[i++] = ' ';
                }
            } else if (c == '/' && next == '*') {
                result[i++] = ' ';
                result[i++] = ' ';
                while (i < result.length && !(result[i] == '*' && i + 1 < result.length && result[i + 1] == '/')) {
                    if (result[i] != '\n') {
                        result[i] = ' ';
                    }
                    i++;
                }
                for (int end = i + 2; i < end && i < result.length; i++) {
                    result[i] = ' ';
                }
            } else if (c == '"' || c == '\'' || c == '`') {
                i++;
                while (i < result.length && result[i] != c) {
                    if (result[i] == '\\' && i + 1 < result.length) {
                        result[i++] = ' ';
                    }
                    if (result[i] != '\n') {
                        result[i] = ' ';
                    }
                    i++;
                }
                i++;
            } else {
                i++;
            }
        }
        return result;
    }
}
