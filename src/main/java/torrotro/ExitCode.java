package torrotro;

/**
 * The exit status of the program. The number is what the process returns to the shell.
 */
public enum ExitCode {
    AllGood(0),
    BadRequest(2),
    ExecutionError(3),
    IOError(4),
    JSError(5),
    ModelIntegrity(6),
    TestExecutionErrors(7),
    TestFailuresFound(8),
    TestExecutionErrorsAndFailures(9);

    private final int code;

    ExitCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
