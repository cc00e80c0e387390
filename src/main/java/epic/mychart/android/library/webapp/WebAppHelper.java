package epic.mychart.android.library.webapp;

/**
 * Which features the app shows as the organization's web pages rather than its own screens. The app has no
 * screens of its own for these features, so they are always web pages.
 */
public final class WebAppHelper {
    private WebAppHelper() {
    }

    /**
     * @param ignoreOverride whether a setting that forces the app's own screen is ignored (the app has none)
     */
    public static boolean isWebMedicationsEnabled(boolean ignoreOverride) {
        // The answer is true whatever ignoreOverride is.
        return true;
    }

    public static boolean isPatientEstimatesEnabled() {
        // Always true; there is no setting to check.
        return true;
    }
}
