package torrotro.assertions;

import java.util.Set;

/**
 * Checks a text against an expected value, as the modifiers say.
 */
public class TextAssertion {

    public enum Modifier {
        /** Letter case is not compared. */
        IGNORE_CASE,
        /** Leading and trailing white space is not compared. */
        TRIM,
        /** The text needs only to contain the expected value. */
        CONTAINS
    }

    private final String expected;
    private final Set<Modifier> modifiers;

    public TextAssertion(String expected, Set<Modifier> modifiers) {
        this.expected = expected;
        this.modifiers = modifiers;
    }

    public boolean check(String actual) {
        String exp = expected;
        String act = actual == null ? "" : actual;
        if (modifiers.contains(Modifier.TRIM)) {
            exp = exp.trim();
            act = act.trim();
        }
        if (modifiers.contains(Modifier.IGNORE_CASE)) {
            exp = exp.toLowerCase();
            act = act.toLowerCase();
        }
        return modifiers.contains(Modifier.CONTAINS) ? act.contains(exp) : act.equals(exp);
    }
}
