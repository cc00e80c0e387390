package epic.mychart.android.library.customobjects;

/**
 * The error a web service call reports to its listener: the exception that ended the call.
 */
public class CustomObjectError {
    /**
     * The exception may come from the network call or be made here before any call (not logged in,
     * no such patient).
     */
    private final Exception exception;

    public CustomObjectError(Exception exception) {
        this.exception = exception;
    }
}
