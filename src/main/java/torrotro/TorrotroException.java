package torrotro;

/**
 * An error of a run mode that is reported to the user.
 */
public class TorrotroException extends Exception {
    private static final long serialVersionUID = 1L;

    public TorrotroException(String message) {
        super(message);
    }

    public TorrotroException(String message, Throwable cause) {
        super(message, cause);
    }
}
