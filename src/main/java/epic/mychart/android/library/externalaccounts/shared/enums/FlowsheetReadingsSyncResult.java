package epic.mychart.android.library.externalaccounts.shared.enums;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * An enum description of the flowsheet rows sync result
 */
public enum FlowsheetReadingsSyncResult {
    // Note: TIMEOUT and NETWORK_ERROR share the same error message.
    SUCCESS("SUCCESS"),
    FAILURE("FAILURE"),
    PARTIAL_SUCCESS("PARTIAL-SUCCESS"),
    INVALID_DATA("INVALID-DATA"),
    TIMEOUT("TIMEOUT"),
    DISCONNECTED("DISCONNECTED"),
    /**
     * The wire value has no hyphen, unlike the other multi-word values, so a sent value of
     * "BAD-VERSION" would not match.
     */
    BAD_VERSION("BADVERSION"),
    NO_NETWORK("NO-NETWORK"),
    NETWORK_ERROR("NETWORK-ERROR"),
    SERVER_ERROR("SERVER-ERROR"),
    UNKNOWN_ERROR("UNKNOWN-ERROR");

    //Region Member Variables
    private final String _value;
    //End Region

    //Region Constructors, Initialization
    FlowsheetReadingsSyncResult(String value){
        // The value is the text form used by toSyncResult; matching ignores case, so two constants
        // must never differ only by case.
        this._value = value;
    }
    //End Region

    public String getValue(){
        return this._value;
    }

    /**
     * @param textValue The string value of a FlowsheetReadingsSyncResult.
     * @return The sync result parsed from its string representation, or FAILURE if none matches.
     */
    public static FlowsheetReadingsSyncResult toSyncResult(String textValue) {
        // A null or unrecognised text falls through the loop and maps to FAILURE, never to null,
        // so callers can always switch on the result.
        FlowsheetReadingsSyncResult[] results = FlowsheetReadingsSyncResult.values();
        for (FlowsheetReadingsSyncResult result : results) {
            if (result.getValue().equalsIgnoreCase(textValue)) {
                return result;
            }
        }

        return FlowsheetReadingsSyncResult.FAILURE;
    }

    /**
     * Based on a sync result, it returns an appropriate error message.
     * @return An appropriate error message based on this sync result, or an empty string if there is none.
     */
    public String getErrorMessage(Context context){
        String appName = MyChartManager.getApplicationName(context);
        int messageId;

        // SUCCESS and DISCONNECTED have no case and so return an empty string through the default
        // branch.
        switch (this) {

            case FAILURE:
                messageId = R.string.wp_background_sync_failure_message;
                break;
            case PARTIAL_SUCCESS:
                messageId = R.string.wp_background_sync_partial_success_message;
                break;
            case INVALID_DATA:
                messageId = R.string.wp_background_sync_invalid_data_message;
                break;
            case BAD_VERSION:
                messageId = R.string.wp_background_sync_upgrade_message;
                break;
            case NO_NETWORK:
                messageId = R.string.wp_background_sync_no_network_message;
                break;
            case TIMEOUT:
            case NETWORK_ERROR:
                messageId = R.string.wp_background_sync_network_error_message;
                break;
            case SERVER_ERROR:
                messageId = R.string.wp_background_sync_server_error_message;
                break;
            case UNKNOWN_ERROR:
                messageId = R.string.wp_background_sync_unknown_error_message;
                break;
            default:
                return "";
        }

        // Every message resource takes the application name as its single format argument.
        return context.getString(messageId, appName);
    }
}
