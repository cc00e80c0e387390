package com.brivitra.patientengagement.core.component

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.annotation.DrawableRes
import androidx.fragment.app.FragmentActivity
import com.brivitra.patientengagement.core.pushnotifications.IEnableDetailedPushCallback
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.UserContext
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

/**
 * The reference (app shell) component: theme and branding look-ups, onboarding state and the shell's own
 * screens.
 */
interface IMyChartRefComponentAPI : IComponentAPI {
    /**
     * Nullable, so callers need a fallback when no theme is set.
     */
    fun getTheme(): IPETheme?

    /**
     * Keys of the theme colour table that may hold [color], in the order they are tried.
     */
    fun getWebCssColorKeys(color: IPETheme.BrandedColor): List<String?>?

    @DrawableRes
    fun getSplashLogo(): Int

    /**
     * The result comes through the callback, not a return value.
     */
    fun enableDetailedPush(context: Context, userContext: UserContext, enable: Boolean, callback: IEnableDetailedPushCallback)

    fun enableBiometrics(listener: IOnboardingComponentAPI.IOnEnableBiometricsListener)

    fun getNewPasscodeIntent(context: Context): Intent

    fun getOrgSelectionIntent(context: Context): Intent

    fun showScanQrCodeDialog(context: Context)

    /**
     * Each viewed flag below is read with its has... method and set with the matching set...Viewed
     * method. No call here clears one.
     */
    fun hasUserViewedNotificationsOnboarding(): Boolean

    fun setNotificationOnboardingViewed()

    fun hasUserViewedLocationOnboarding(): Boolean

    fun setLocationOnboardingViewed()

    fun hasUserViewedAppHibernationOnboarding(): Boolean

    fun setAppHibernationOnboardingViewed()

    /**
     * InterruptedException means the call can block the calling thread. Java callers must handle
     * all three exceptions.
     */
    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    fun isAppHibernationDisabled(context: Context): Boolean

    /**
     * True when the welcome and consent pages were already completed.
     */
    fun shouldSkipWelcomeOnboarding(context: Context): Boolean

    /**
     * Records that the welcome and consent pages are done.
     */
    fun moveToNextPage()

    /**
     * Takes nothing and returns nothing, so it only reports that setup finished.
     */
    fun onPushNotificationSetUpComplete()

    /**
     * The terms come through the listener, not a return value.
     */
    fun getOrgTermsConditions(forceReload: Boolean, listener: IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener)

    fun acceptOrgTermsConditions(listener: IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener)

    /**
     * The outcome comes through the listener.
     */
    fun deactivateAccount(listener: IOnboardingComponentAPI.IOnDeactivateAccountListener)

    /**
     * True when the patients the user can access are reloaded while the app runs.
     */
    fun isDynamicPatientAccessListEnabled(context: Context): Boolean?

    /**
     * True when changes to the patients the user can access are not applied while the app runs.
     */
    fun shouldIgnorePatientAccessUpdates(context: Context): Boolean

    /**
     * Brings the health-data sync in line with the device's settings; [returnedFromSettings] after the user
     * comes back from a settings screen.
     */
    fun updateSyncState(activity: FragmentActivity, returnedFromSettings: Boolean)

    fun hasCompletedOnboarding(context: Context): Boolean

    fun hasAcceptedEula(context: Context): Boolean

    fun isEULAAccepted(context: Context): Boolean

    fun isUserAgreementAvailable(): Boolean

    fun logDeclineTermsAndConditions()

    fun shouldSuppressNotificationsOnboarding(context: Context): Boolean

    fun shouldSuppressPrintingOnboarding(context: Context): Boolean

    fun setWebSessionToolOn(webSessionToolOn: Boolean)

    fun getMonitoredAppointmentCsn(context: Context): String

    /**
     * Takes no Context, unlike most of the onboarding checks here.
     */
    fun isHealthConnectAvailable(): Boolean

    fun shouldShowHealthConnectCard(): Boolean

    fun requestHealthConnectPermissions(activity: ComponentActivity, hasWorkoutStatus: Boolean)

    /**
     * Records whether the prompt was already shown.
     */
    fun setHealthConnectPromptShown(shownAlready: Boolean)

    /**
     * Returns the recorded status, which getEnum reads, so an unknown stored value comes back as
     * UNKNOWN.
     */
    fun getHealthConnectBackgroundAccessStatus(): HealthConnectBackgroundAccessStatus

    /** Whether the user let the app read Health Connect data in the background, as last recorded. */
    enum class HealthConnectBackgroundAccessStatus(val value: Int) {
        /**
         * The ints are the stored form read by getEnum, so keep them stable.
         */
        UNKNOWN(0),
        GRANTED(1),
        PERMISSION_DECLINED(2),
        PROMINENT_DISCLOSURE_DECLINED(3);

        /**
         * Any value outside 0..3 maps to UNKNOWN. For example, getEnum(9) gives UNKNOWN.
         */
        companion object {
            /** @return the status stored under [value], or UNKNOWN */
            @JvmStatic
            fun getEnum(value: Int): HealthConnectBackgroundAccessStatus = entries.firstOrNull { it.value == value } ?: UNKNOWN
        }
    }
}
