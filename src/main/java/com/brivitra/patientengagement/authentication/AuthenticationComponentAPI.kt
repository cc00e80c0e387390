package com.brivitra.patientengagement.authentication

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils
import com.brivitra.patientengagement.authentication.login.utilities.LoginWebServiceAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.UserContext
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.prelogin.phonebook.PhonebookLoader
import epic.mychart.android.library.utilities.AppPreferences

/**
 * The login component: its login screen and what it tells the other components about signing in.
 */
class AuthenticationComponentAPI : IAuthenticationComponentAPI {
    /** No login answer carries a SAML token, so the session has none. */
    override val samlToken: String?
        get() = null

    /** The device's credential provider keeps passkeys behind the screen lock, so they need a secure device. */
    override val isPasskeyLoginAvailable: Boolean
        get() = MyChartManager.applicationContext.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true

    /** The onboarding's organization step is left out when the application hides organization selection. */
    override fun shouldSkipOnboardingOrgSelectionStep(context: Context): Boolean =
        getApplicationComponentAPI()?.shouldHideOrgSelection(context) == true

    /**
     * Only says whether the device can check a biometric; the login screen also needs a biometric
     * token saved for the organization.
     */
    override fun isBiometricAvailable(context: Context): Boolean = BiometricUtils.isBiometricAvailable(context)

    /**
     * Makes a passkey for the user's organization with the device's credential manager and registers it with the
     * server; a registered passkey is kept in the settings ("Passkey#<orgId>": its user) for the login screen.
     */
    override suspend fun createPasskey(context: Context, userContext: UserContext, username: String): Boolean = try {
        // Needs a user context with an organization; without one this throws, and the catch below
        // turns that into false.
        val organization = userContext.organization!!
        // The server's registration options go to the credential manager as their string form,
        // unchanged.
        val options = LoginWebServiceAPI.callPasskeyService(organization.url, "_2025/Passkey/RegistrationOptions", userContext.user)
        val passkey = CredentialManager.create(context).createCredential(context, CreatePublicKeyCredentialRequest(options.toString()))
        // A response of another type fails the cast and reads as false; only the registration JSON
        // goes back, under RegistrationResponse.
        val registration = mapOf("RegistrationResponse" to (passkey as CreatePublicKeyCredentialResponse).registrationResponseJson)
        // A missing or non-boolean "Success" throws and counts as not saved.
        val saved = LoginWebServiceAPI.callPasskeyService(organization.url, "_2025/Passkey/Register", userContext.user, registration)["Success"].asBoolean
        if (saved) {
            // Written only after the server confirms the passkey; the login screen reads this key
            // to offer the passkey and to show its user.
            IAuthenticationComponentHostingApplication.getInstance()?.savePreference("Passkey#" + organization.orgId, userContext.user!!.username)
        }
        saved
    } catch (e: Exception) {
        // Every failure, the user closing the system dialog among them, comes back as false and
        // never as an exception.
        false
    }

    /** Opens the login screen for the organization [orgId], with the link's login parameters. */
    override fun launchLoginWorkflow(context: Context, orgId: String?, loginParams: Map<String, String>) {
        // NEW_TASK lets a context that is not an activity start the screen. The map is copied into
        // a HashMap so it can go in the intent as a serializable extra.
        context.startActivity(LoginActivity.makeIntent(context, orgId, HashMap(loginParams)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Opens the sign-up page of the organization [orgId] from the phonebook. */
    override fun launchSignUpWorkflow(context: Context, orgId: String) {
        // No cached phonebook, or no entry for the organization, means nothing opens.
        val server = PhonebookLoader.getCachedPhonebook()?.servers?.firstOrNull { it.orgId == orgId } ?: return
        IAuthenticationComponentHostingApplication.getInstance()?.launchSignUpWorkflow(context, server, server.theme, null)
    }

    /** The organizations logged in to on this device (AppPreferences.getSavedWebServices), from the phonebook. */
    override fun getFavoritedOrgs(): List<IPEPhonebookEntry> {
        val saved = AppPreferences.getSavedWebServices()
        // Follows the phonebook's order; saved organizations missing from the cached phonebook are
        // left out, and no phonebook gives an empty list.
        return PhonebookLoader.getCachedPhonebook()?.servers?.filter { it.orgId in saved }.orEmpty()
    }

    /** No screen of this app issues restricted-access tokens, so the device keeps none. */
    override fun getRestrictedAccessToken(type: IAuthenticationComponentAPI.RestrictedAccessTokenType): IAuthenticationComponentAPI.IRestrictedAccessToken? = null

    /**
     * Matches getRestrictedAccessToken: there is never a token to find.
     */
    override fun hasRestrictedAccessToken(type: IAuthenticationComponentAPI.RestrictedAccessTokenType, orgId: String?): Boolean = false

    /**
     * Nothing is ever stored, so there is nothing to remove.
     */
    override fun removeRestrictedAccessTokenFromDevice(type: IAuthenticationComponentAPI.RestrictedAccessTokenType) {
    }
}
