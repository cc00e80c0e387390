package epic.mychart.android.library.utilities;

/**
 * This is the version of the app.
 */
public final class AppVersion {
    /**
     * Returns the overall version of the app.
     * @return The string representation of the version of the app.
     */
    public static String getVersion() { return "11.5.2"; }

    // Private constructor to prevent this class from being instantiated.
    private AppVersion() { }
}
