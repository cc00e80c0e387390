package com.brivitra.patientengagement.core.component

import android.content.Context
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.UserContext

/**
 * The login component.
 */
interface IAuthenticationComponentAPI : IComponentAPI {
    /**
     * SAML token of the current session, sent along when a web page is opened.
     */
    val samlToken: String?

    val isPasskeyLoginAvailable: Boolean

    /**
     * Takes a Context, unlike isPasskeyLoginAvailable, which needs none.
     */
    fun shouldSkipOnboardingOrgSelectionStep(context: Context): Boolean

    fun isBiometricAvailable(context: Context): Boolean

    /**
     * Creates a passkey for the user with the system's credential manager and registers it with the server.
     * @return true when the passkey was made and saved
     */
    suspend fun createPasskey(context: Context, userContext: UserContext, username: String): Boolean

    /**
     * Opens the login screen for the organization [orgId], with the query parameters of the deep link that
     * waits for the login.
     */
    fun launchLoginWorkflow(context: Context, orgId: String?, loginParams: Map<String, String>)

    /**
     * Opens the sign-up page of the organization [orgId].
     */
    fun launchSignUpWorkflow(context: Context, orgId: String)

    /**
     * The organizations the user marked as favourites on the login screen.
     */
    fun getFavoritedOrgs(): List<IPEPhonebookEntry>

    /**
     * @return the token of [type] kept on the device, or null when there is none
     */
    fun getRestrictedAccessToken(type: RestrictedAccessTokenType): IRestrictedAccessToken?

    fun hasRestrictedAccessToken(type: RestrictedAccessTokenType, orgId: String?): Boolean

    /**
     * Takes only the token type, not an org id, unlike hasRestrictedAccessToken.
     */
    fun removeRestrictedAccessTokenFromDevice(type: RestrictedAccessTokenType)

    /**
     * Tokens that open one limited view without a full login.
     */
    enum class RestrictedAccessTokenType {
        /** Shows the COVID status before login */
        PreloginCovidStatus
    }

    /**
     * A restricted-access token kept on the device, for one user of one organization.
     */
    interface IRestrictedAccessToken {
        /**
         * Both getters below may return null, so having a token object does not mean it holds an
         * org or a user.
         */
        fun hasValues(): Boolean

        fun getOrgId(): String?

        fun getUsername(): String?
    }

    /**
     * How far the features (security points, menus) of a patient have loaded after login.
     */
    enum class FeatureLoadStatus {
        UNKNOWN,
        LOADING,
        PARTIALLY_LOADED,
        FULLY_LOADED,
        /**
         * FAILED comes after FULLY_LOADED, so the entry order is not a progress scale once loading
         * fails.
         */
        FAILED
    }

    /**
     * What kind of record a person's account id names: a patient record, or a relationship (a person who is
     * not a patient of the organization).
     */
    enum class IDType {
        WPR_ID,
        REL_ID
    }

    /**
     * One login attempt against the organization of [phonebookEntry].
     */
    open class LoginRequest(
        val phonebookEntry: IPEPhonebookEntry,
        val authType: AuthType,
        val username: String? = null,
        val authValue: String? = null,
        val isAuthValueEncrypted: Boolean = false,
        val useLegacyAuthentication: Boolean = false,
        val deepLink: IDeepLink? = null,
        val isWithCentral: Boolean = false
    ) {
        /**
         * A request carries one kind of credential. Username and authValue default to null, so a
         * type that needs neither can be sent with only the phonebook entry.
         */
        enum class AuthType {
            PASSWORD,
            PASSKEY,
            DEVICE_TOKEN,
            TOKEN,
            OAUTH_TOKEN,
            CENTRAL_ACCESS_TOKEN
        }
    }
}
