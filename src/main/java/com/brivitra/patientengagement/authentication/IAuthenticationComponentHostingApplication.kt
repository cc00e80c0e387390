/*
 * Declares the calls the authentication side makes back into the hosting app, which it reaches at
 * run time through ComponentAPIProvider under ComponentAPIKey.MyChartRef rather than by a direct
 * reference. The interface holds no state of its own, and every method defers to whatever
 * implementation is registered. Phonebook loads and legacy themes answer later through
 * OnWebServiceCompleteListener or IThemeListener callbacks, while settings and feature checks come
 * back as return values. Secondary login mixes plain token lookups with Cipher-based biometric
 * ones. Its keystore-facing methods declare checked exceptions with @Throws, so Java callers must
 * handle them.
 */
package com.brivitra.patientengagement.authentication

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.security.keystore.KeyPermanentlyInvalidatedException
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.authentication.models.PushNotificationDetails
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import epic.mychart.android.library.utilities.SecureKeyHelper
import java.security.KeyStoreException
import java.util.function.Consumer
import javax.crypto.Cipher

/**
 * What the login component needs from the application that hosts it: the organization list, branding, the
 * secondary-login tokens, saved settings, the account-management pages and the steps of a login.
 */
interface IAuthenticationComponentHostingApplication {
    /**
     * Told when an organization's legacy theme has loaded.
     */
    fun interface IThemeListener {
        /**
         * theme may be null. Because this is a fun interface, a Kotlin lambda can serve as the
         * listener given to loadLegacyThemeForServer.
         */
        fun onThemeLoaded(theme: IPETheme?)
    }

    /** The ways to sign in again without the password. */
    enum class SecondaryLoginMethod {
        /**
         * getSecondaryLoginMethods returns these constants as a list, which can be empty.
         */
        PASSCODE,
        BIOMETRIC,
        PASSKEY
    }

    /**
     * The companion keeps no reference: getInstance asks the shared ComponentAPIProvider on every
     * call, so each caller must handle a null result.
     */
    companion object {
        /**
         * @return the registered application API (key MyChartRef), or null before the app is initialized
         */
        @JvmStatic
        fun getInstance(): IAuthenticationComponentHostingApplication? =
            ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IAuthenticationComponentHostingApplication::class.java)
    }

    // The organization list (phonebook)

    /** Hands [listener] the phonebook entries, or null when the list could not be loaded. */
    fun loadPhonebook(context: Context, listener: OnWebServiceCompleteListener<*>)

    /** Hands [listener] a LoadPhonebookEntriesResponse, or null when the list could not be loaded. */
    fun loadPhonebookEntries(context: Context, listener: OnWebServiceCompleteListener<*>)

    /**
     * Like the two loaders above, it answers through the listener instead of a return value, so
     * its result arrives later.
     */
    fun loadMyChartCentralPhonebookEntries(context: Context, listener: OnWebServiceCompleteListener<*>)

    fun refreshPhonebook()

    /**
     * This is nullable, unlike getPhonebookEntries, so callers must tell a missing list apart from
     * an empty one.
     */
    fun getAvailablePhonebookEntries(): List<IPEPhonebookEntry>?

    fun getPhonebookEntries(): List<IPEPhonebookEntry>

    fun getCustomServerPhonebookEntry(context: Context): IPEPhonebookEntry?

    fun isCustomServerConfigured(): Boolean

    fun isCustomServerEnabled(): Boolean

    fun getCurrentOrgId(context: Context): String

    /**
     * The Boolean is nullable, which gives three outcomes: true, false or no answer.
     */
    fun loadServerPreference(context: Context): Boolean?

    fun saveServerPreference(context: Context, phonebookEntry: IPEPhonebookEntry)

    fun saveWebService(webService: String?)

    fun saveLastOrgId(orgId: String?)

    fun removeOrganization(context: Context, orgID: String?)

    fun clearServerState(context: Context)

    // Branding and theme

    fun getSplashBackground(): Drawable?

    fun getLoginBanner(): Int

    /**
     * The result comes through listener, not a return value; customServerUrl may be null.
     */
    fun loadLegacyThemeForServer(webServer: IPEPhonebookEntry, customServerEnabled: Boolean, customServerUrl: String?, listener: IThemeListener)

    fun createTheme(name: String?, colorsList: List<*>?, packagePath: String?, hasLoadedResources: Boolean, webServer: IPEPhonebookEntry?): IPETheme

    fun convertLegacyCacheStringToTheme(legacyThemeString: String?): IPETheme?

    fun getLegacyCacheStringForTheme(theme: IPETheme?): String?

    fun loadCustomStrings(completion: Consumer<*>)

    // The login screen's options

    fun shouldHideEulaCheckbox(): Boolean

    fun isSaveUsernameDisabled(): Boolean

    fun isDontRememberMeEnabled(): Boolean

    fun isHeadlessAuthDisabled(): Boolean

    fun isErrorLoggingForAuthDisabled(): Boolean

    fun isDotNetOnlyServer(): Boolean

    fun isUsingWifi(): Boolean

    fun isAppExpired(): Boolean

    // Secondary login

    fun isPasscodeLoginFeatureAvailable(): Boolean

    fun isSecondaryLoginFeatureAvailable(): Boolean

    fun isBiometricLoginFeatureAvailable(): Boolean

    /**
     * Unlike the three feature checks above, this takes a Context, and the list it returns may be
     * empty.
     */
    fun getSecondaryLoginMethods(context: Context): List<SecondaryLoginMethod>

    fun isSecondaryLoginPromptHandled(): Boolean

    fun setSecondaryLoginPromptShown()

    fun syncLoginMethodsForOrg(context: Context, orgId: String?)

    fun syncLoginMethodsForFavoritedOrgs(context: Context)

    fun disableSecondaryLogin(context: Context, orgId: String?)

    /**
     * This token is keyed by web server, while the token getters below take an organization id.
     */
    fun getDeviceLoginToken(webServer: String?): String?

    fun getDeviceTokenLoginUsername(orgId: String?): String?

    fun getDeviceBiometricLoginToken(orgId: String?, biometricCipher: Cipher): String?

    fun biometricTokenExists(orgId: String?): Boolean

    @Throws(KeyStoreException::class)
    fun updateBiometricTokenAndSyncWithPasscodeToken(orgId: String?)

    /** @return the outcome of checking [passcode] for the organization [orgId] */
    fun tryPasscodeLogin(context: Context, orgId: String?, passcode: String?): Int

    /**
     * KeyPermanentlyInvalidatedException is what Android's keystore raises when a key can no
     * longer be used, for instance after the device's biometric enrollment changes. The returned
     * Cipher is the kind getDeviceBiometricLoginToken takes.
     */
    @Throws(KeyPermanentlyInvalidatedException::class, KeyStoreException::class)
    fun getBiometricLoginCipher(): Cipher

    /**
     * Both exceptions are declared, so Java callers can handle a key-access failure separately
     * from a keystore one.
     */
    @Throws(SecureKeyHelper.KeyAccessException::class, KeyStoreException::class)
    fun deleteTokenKey(ctx: Context)

    // Saved user data and settings

    fun getAccountIdForUsername(username: String?, shouldPopulateFromMyChartCentral: Boolean?): String?

    fun getLastUsername(): String?

    fun isDifferentUserSaved(): Boolean

    fun getPreference(key: String, reset: Boolean): String?

    fun setPreference(key: String, value: String?, reset: Boolean)

    fun savePreference(key: String, value: String?)

    fun hasSavedPreference(key: String): Boolean

    fun clearSavedData()

    fun resetSavedSettings()

    fun clearAccountData()

    fun clearDebugSettings()

    fun getDebugServerUrl(): String?

    // Account-management pages

    fun canLaunchSignUpWorkflow(phonebookEntry: IPEPhonebookEntry?): Boolean

    fun canLaunchForgotUsernameWorkflow(context: Context, phonebookEntry: IPEPhonebookEntry?): Boolean

    fun canLaunchForgotPasswordWorkflow(context: Context, phonebookEntry: IPEPhonebookEntry?): Boolean

    fun canLaunchResetPasswordWorkflow(context: Context, phonebookEntry: IPEPhonebookEntry?): Boolean

    fun launchSignUpWorkflow(context: Context, phonebookEntry: IPEPhonebookEntry?, theme: IPETheme?, queryParams: HashMap<*, *>?)

    fun launchForgotUsernameWorkflow(context: Context, phonebookEntry: IPEPhonebookEntry?, theme: IPETheme?)

    fun launchForgotPasswordWorkflow(context: Context, phonebookEntry: IPEPhonebookEntry?, theme: IPETheme?)

    fun launchResetPasswordWorkflow(context: Context, phonebookEntry: IPEPhonebookEntry?, theme: IPETheme?)

    /**
     * Returns an Intent rather than launching anything, so the caller chooses how to start it.
     */
    fun getPasswordChangeExpireActivity(context: Context): Intent

    fun pendPostSignupDeepLink(context: Context, deepLinkURL: String?)

    // The steps of a login

    fun onInitialLoginCompleted(context: Context, authenticationModel: AuthenticateResponse, currentPhonebookEntry: IPEPhonebookEntry, pushNotificationDetails: PushNotificationDetails?)

    fun onPatientsLoaded(accounts: List<*>)

    fun onPatientsUpdated(accounts: List<*>, context: Context)

    fun setAllFeaturesAsDone()

    /**
     * The status type comes from IAuthenticationComponentAPI in core, so both components share it.
     */
    fun getFeatureLoadStatusForPatient(key: String?): IAuthenticationComponentAPI.FeatureLoadStatus

    fun hasPreloginCovidStatusToken(): Boolean

    /**
     * The returned AsyncTask is nullable, so callers must handle the case where none comes back.
     */
    fun registerPushNotifications(orgId: String?, personIdentifier: String?): AsyncTask<*, *, *>?

    fun performLoadingBrandingTasks(context: Context)

    fun performAsyncLoginTasks(context: Context)

    fun handleLoginCompleted(context: Context, showTruncationMessage: Boolean): Boolean

    /**
     * onComplete is the step to run after the two-factor window; the call itself returns nothing.
     */
    fun showTwoFactorWindow(context: Context, onComplete: Runnable)

    fun isLaunchedFromPushNotification(): Boolean

    /**
     * startSessionTimer, stopSessionTimer and resetSessionTimer take no arguments, so they act on
     * one timer held by the host.
     */
    fun startSessionTimer()

    fun stopSessionTimer()

    fun resetSessionTimer()
}
