/*
 * An immutable outcome: a kind, plus an optional message and throwable. notOk treats OK and
 * SUCCESS as good and FAIL, ERROR and TERMINATED as not ok; the reporters use it to choose log
 * levels and to count results.
 */
package torrotro.reports;

/**
 * The outcome of an action, a check, a script or a test.
 */
public class ExecutionResult {

    public enum RESULT {
        /** An action was done. */
        OK,
        /** A check passed. */
        SUCCESS,
        FAIL,
        ERROR,
        TERMINATED;

        public static RESULT getEnum(String value) {
            // Trims and upper-cases the text first, so " fail " gives FAIL. Unknown text makes
            // valueOf throw IllegalArgumentException, and null throws NullPointerException.
            return valueOf(value.trim().toUpperCase());
        }
    }

    public static final ExecutionResult SUCCESS = new ExecutionResult(RESULT.SUCCESS, null, null);

    private final RESULT result;
    private final String message;
    private final Throwable throwable;

    public ExecutionResult(RESULT result, String message, Throwable throwable) {
        this.result = result;
        this.message = message;
        this.throwable = throwable;
    }

    public static ExecutionResult fail(String message) {
        return new ExecutionResult(RESULT.FAIL, message, null);
    }

    public static ExecutionResult error(Throwable throwable) {
        // When the throwable's message is null, its toString becomes the message instead; a null
        // throwable throws NullPointerException here.
        return error(throwable, String.valueOf(throwable.getMessage() != null ? throwable.getMessage() : throwable));
    }

    public static ExecutionResult error(Throwable throwable, String message) {
        return new ExecutionResult(RESULT.ERROR, message, throwable);
    }

    public boolean notOk() {
        return result != RESULT.OK && result != RESULT.SUCCESS;
    }

    public RESULT getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public String toString() {
        // For example, FAIL with message "x" prints as "FAIL: x", and OK without a message prints
        // as "OK".
        return message == null ? result.toString() : result + ": " + message;
    }
}
