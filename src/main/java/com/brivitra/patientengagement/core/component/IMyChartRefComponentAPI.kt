package com.brivitra.patientengagement.core.component

import android.content.Context
import android.content.Intent
import androidx.annotation.DrawableRes
import com.brivitra.patientengagement.core.pushnotifications.IEnableDetailedPushCallback
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.UserContext

/**
 * The reference (app shell) component: theme and branding look-ups, onboarding state and the shell's own
 * screens.
 */
interface IMyChartRefComponentAPI : IComponentAPI {
    fun getTheme(): IPETheme?

    /**
     * Keys of the theme colour table that may hold [color], in the order they are tried.
     */
    fun getWebCssColorKeys(color: IPETheme.BrandedColor): List<String?>?

    @DrawableRes
    fun getSplashLogo(): Int

    fun enableDetailedPush(context: Context, userContext: UserContext, enable: Boolean, callback: IEnableDetailedPushCallback)

    fun enableBiometrics(listener: IOnboardingComponentAPI.IOnEnableBiometricsListener)

    fun getNewPasscodeIntent(context: Context): Intent

    fun getOrgSelectionIntent(context: Context): Intent

    fun showScanQrCodeDialog(context: Context)

    fun hasUserViewedNotificationsOnboarding(): Boolean

    fun setNotificationOnboardingViewed()

    fun hasUserViewedLocationOnboarding(): Boolean

    fun setLocationOnboardingViewed()

    fun hasUserViewedAppHibernationOnboarding(): Boolean

    fun setAppHibernationOnboardingViewed()

    fun isAppHibernationDisabled(context: Context): Boolean

    /**
     * True when the welcome and consent pages were already completed.
     */
    fun shouldSkipWelcomeOnboarding(context: Context): Boolean

    /**
     * Records that the welcome and consent pages are done.
     */
    fun moveToNextPage()

    fun onPushNotificationSetUpComplete()

    fun getOrgTermsConditions(forceReload: Boolean, listener: IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener)

    fun acceptOrgTermsConditions(listener: IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener)

    fun deactivateAccount(listener: IOnboardingComponentAPI.IOnDeactivateAccountListener)
}
