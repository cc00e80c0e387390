package com.brivitra.patientengagement.authentication

import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.UserContext
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.prelogin.phonebook.PhonebookLoader

/**
 * The login component: its login screen and what it tells the other components about signing in.
 */
class AuthenticationComponentAPI : IAuthenticationComponentAPI {
    /** No login answer carries a SAML token, so the session has none. */
    override val samlToken: String?
        get() = null

    /** Passkeys need a credential manager provider, and none is part of this app (see [createPasskey]). */
    override val isPasskeyLoginAvailable: Boolean
        get() = false

    /** The onboarding's organization step is left out when the application hides organization selection. */
    override fun shouldSkipOnboardingOrgSelectionStep(context: Context): Boolean =
        getApplicationComponentAPI()?.shouldHideOrgSelection(context) == true

    override fun isBiometricAvailable(context: Context): Boolean = BiometricUtils.isBiometricAvailable(context)

    /** No credential manager provider is part of this app, so no passkey can be made. */
    override suspend fun createPasskey(context: Context, userContext: UserContext, username: String): Boolean = false

    /** Opens the login screen for the organization [orgId], with the link's login parameters. */
    override fun launchLoginWorkflow(context: Context, orgId: String?, loginParams: Map<String, String>) {
        context.startActivity(LoginActivity.makeIntent(context, orgId, HashMap(loginParams)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Opens the sign-up page of the organization [orgId] from the phonebook. */
    override fun launchSignUpWorkflow(context: Context, orgId: String) {
        val server = PhonebookLoader.getCachedPhonebook()?.servers?.firstOrNull { it.orgId == orgId } ?: return
        IAuthenticationComponentHostingApplication.getInstance()?.launchSignUpWorkflow(context, server, server.theme, null)
    }

    /** The organizations logged in to on this device (kept in "_sys", "Preference_Webservers"), from the phonebook. */
    override fun getFavoritedOrgs(): List<IPEPhonebookEntry> {
        val saved = MyChartManager.applicationContext.getSharedPreferences("_sys", Context.MODE_PRIVATE)
            .getString("Preference_Webservers", "").orEmpty().split("^")
        return PhonebookLoader.getCachedPhonebook()?.servers?.filter { it.orgId in saved }.orEmpty()
    }

    /** No screen of this app issues restricted-access tokens, so the device keeps none. */
    override fun getRestrictedAccessToken(type: IAuthenticationComponentAPI.RestrictedAccessTokenType): IAuthenticationComponentAPI.IRestrictedAccessToken? = null

    override fun hasRestrictedAccessToken(type: IAuthenticationComponentAPI.RestrictedAccessTokenType, orgId: String?): Boolean = false

    override fun removeRestrictedAccessTokenFromDevice(type: IAuthenticationComponentAPI.RestrictedAccessTokenType) {
    }
}
