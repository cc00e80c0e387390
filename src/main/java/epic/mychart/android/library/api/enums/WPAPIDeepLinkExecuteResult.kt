package epic.mychart.android.library.api.enums

import epic.mychart.android.library.springboard.BaseFeatureType

/**
 * What became of a deep link: opened, waiting (for login, data or security), or why it failed.
 */
enum class WPAPIDeepLinkExecuteResult {
    ExecuteSuccess,
    ExecutePendingLogin,
    ExecutePendingRetrievingData,
    ExecutePendingUpdatedSecurity,
    ExecuteFailedBadUrl,
    ExecuteFailedNotOnUIThread,
    ExecuteFailedLogout,
    ExecuteFailedExternalLinkUnsupported,
    ExecuteFailedUnsupported,
    ExecuteFailedPatientNotFound,
    ExecuteFailedPatientNotCurrent,
    ExecuteFailedOtherDeepLinkInProgress,
    ExecuteFailedUnknown,
    ExecuteFailedInvalidPushNotificationFormat,
    ExecuteFailedSecurityOutOfDate,
    ExecuteFailedNotInActivityContext,
    ExecuteFailedH2GUnsupported,
    ExecuteFailedMismatchedOrganization;

    companion object {
        /**
         * @return the result a link of [type] ends with without opening a screen, or null when its screen opens
         */
        @JvmStatic
        fun getResult(type: BaseFeatureType): WPAPIDeepLinkExecuteResult? = when (type) {
            // Only logout and unsupported links end here. Every other type returns null and goes
            // on to open its screen.
            BaseFeatureType.LOGOUT -> ExecuteFailedLogout
            BaseFeatureType.UNSUPPORTED -> ExecuteFailedUnsupported
            else -> null
        }
    }
}
