package epic.mychart.android.library.general;

/**
 * Whether the current person may open a feature, and why not.
 */
public enum AccessResult {
    /**
     * Only ACCESS_ALLOWED grants access. Each other value names the reason it is refused.
     */
    ACCESS_ALLOWED,
    NOT_AUTHENTICATED,
    MISSING_SERVER_UPDATE,
    MISSING_SECURITY,
    SECURITY_NOT_LOADED,
    MENUS_NOT_LOADED,
    DEVICE_VERSION_NOT_SUPPORTED,
    FEATURE_SETTING_DISABLED,
    MISSING_APP_PERMISSION,
    UNKNOWN_ERROR
}
