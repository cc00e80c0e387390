package epic.mychart.android.library.utilities;

/**
 * The customization mode organizations preview their branding in; this build has no such mode.
 */
public final class CustomizationUtil {
    private CustomizationUtil() {
    }

    public static boolean isCustomizationEnabled() {
        return false;
    }
}
