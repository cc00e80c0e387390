/*
 * Lets the user pick an organization and log in to it by password, token link, saved passcode,
 * biometric check or passkey, then runs the steps that complete the session. onCreate loads the
 * phonebook asynchronously and fills Compose state, which LoginScreen reads and redraws from.
 * Every login path ends in logIn, which calls the login service on lifecycleScope and, on success,
 * hands the response to the hosting application in a fixed order before finishing. The
 * snapshot-state fields are shared by the phonebook callback, the composable and the coroutines,
 * and isLoading disables the buttons while a call runs.
 */
package com.brivitra.patientengagement.authentication.login.activities

import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.os.Bundle
import android.os.CancellationSignal
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginMode
import com.brivitra.patientengagement.authentication.login.models.PasskeyCredential
import com.brivitra.patientengagement.authentication.login.models.PasskeyLoginRequest
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils
import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus
import com.brivitra.patientengagement.authentication.login.utilities.LoginWebServiceAPI
import com.brivitra.patientengagement.authentication.login.views.ActionButtonsContainer
import com.brivitra.patientengagement.authentication.login.views.EpicIDLabel
import com.brivitra.patientengagement.authentication.login.views.SecondaryLoginContainer
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getAuthenticationComponentAPI
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.button.CoreButton
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.google.gson.JsonParser
import epic.mychart.android.library.general.PersonProvider
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.prelogin.phonebook.PhonebookLoader
import epic.mychart.android.library.customobjects.CustomObjectError
import epic.mychart.android.library.customobjects.WebServerList
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch

/**
 * The login screen: pick the organization from the phonebook, then log in with username and password (or a
 * saved secondary login); a completed login opens the screen after it.
 */
class LoginActivity : CoreActivity() {
    /**
     * Snapshot state list, so replacing its contents in the phonebook callback redraws the
     * organization rows.
     */
    private val organizations = mutableStateListOf<WebServer>()
    /**
     * The organization the form logs in to; it stays null until the phonebook picks one or the
     * user taps a row, and while it is null only the list and any error are shown.
     */
    private var organization by mutableStateOf<WebServer?>(null)
    private var username by mutableStateOf("")
    private var password by mutableStateOf("")
    /**
     * Chooses the form: null shows username and password, and any string, even an empty one, shows
     * the passcode field holding that text.
     */
    private var passcode by mutableStateOf<String?>(null)
    /**
     * Message shown at the bottom of the screen; null shows nothing, and each new login attempt or
     * organization choice clears it.
     */
    private var error by mutableStateOf<String?>(null)
    /**
     * True while a login or passkey call runs; it disables every button on the screen.
     */
    private var isLoading by mutableStateOf(false)

    /**
     * Read from the hosting application on each access; when it is null, the login paths return
     * without doing anything.
     */
    private val hostingApplication: IAuthenticationComponentHostingApplication?
        get() = IAuthenticationComponentHostingApplication.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prefills the username field with the last one used, or leaves it empty.
        username = hostingApplication?.getLastUsername().orEmpty()
        // The phonebook loads asynchronously, so the screen is first drawn with an empty
        // organization list and fills in when onSuccess runs.
        PhonebookLoader.loadPhonebook(this, object : PhonebookLoader.Listener {
            override fun onSuccess(list: WebServerList, hasData: Boolean, didSucceed: Boolean) {
                organizations.clear()
                organizations.addAll(list.servers)
                // The intent's organization wins; when that extra is missing or null, the
                // organization chosen earlier through WebServer.preLoginServer is tried.
                val wanted = intent.getStringExtra(EXTRA_ORG_ID) ?: WebServer.preLoginServer?.orgId
                // With no match, a phonebook of exactly one server selects it and any other size
                // leaves the choice to the user; for example, three servers and no wanted id give
                // null, so no login form appears until a row is tapped.
                organization = list.servers.firstOrNull { it.orgId == wanted } ?: list.servers.singleOrNull()
                // An empty phonebook shows the same message as a failed load, though the list is
                // still replaced.
                if (!hasData) {
                    error = getString(R.string.wp_login_no_organizations)
                }
                // A token-login link logs in with its token as soon as its organization is known.
                @Suppress("UNCHECKED_CAST")
                val token = (intent.getSerializableExtra(EXTRA_LOGIN_PARAMS) as HashMap<String, String>?)?.get("token")
                // Copied to a local so the delegated state can be null-checked and used as one
                // value.
                val org = organization
                // The token is dropped when no organization could be resolved, so a token link to
                // an unknown organization just shows the picker.
                if (token != null && org != null) {
                    logIn(IAuthenticationComponentAPI.LoginRequest(org, IAuthenticationComponentAPI.LoginRequest.AuthType.TOKEN, null, token))
                }
            }

            override fun onError(error: CustomObjectError) {
                this@LoginActivity.error = getString(R.string.wp_login_no_organizations)
            }
        })
        // setContent runs right after the load starts, not after it completes.
        setContent { LoginScreen() }
    }

    @androidx.compose.runtime.Composable
    private fun LoginScreen() {
        // Read once so the whole composition uses one organization value and it can be smart cast
        // below.
        val org = organization
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            MyChartText(text = stringResource(R.string.wp_login_organization_label), fontRamp = FontRamp.Subtle)
            // The selected row is marked by equality with the current organization; tapping any
            // row selects it.
            organizations.forEach { server ->
                MyChartText(
                    text = (if (server == org) "\u2713 " else "") + server.organizationName,
                    fontRamp = FontRamp.H4,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).clickable { selectOrganization(server) }
                )
            }
            if (org != null) {
                val orgId = org.orgId
                val hosting = hostingApplication
                // The passcode option needs both a saved device token and its username for this
                // organization.
                val hasPasscode = hosting?.getDeviceLoginToken(orgId) != null && hosting.getDeviceTokenLoginUsername(orgId) != null
                // A biometric unlocks the device login once it was set up on a device that can check one; a passkey
                // made for the organization on this device is kept with its user.
                val hasBiometrics = hosting?.isBiometricLoginFeatureAvailable() == true &&
                    BiometricUtils.isBiometricAvailable(this@LoginActivity) && hosting.biometricTokenExists(orgId)
                // The key is the one AuthenticationComponentAPI.createPasskey writes after
                // registering a passkey; its value is the passkey's user, and null means no
                // passkey for this organization.
                val passkeyUser = hosting?.getPreference("Passkey#$orgId", false)
                if (hasPasscode || hasBiometrics || passkeyUser != null) {
                    // Choosing the passcode login sets passcode to an empty string, which swaps
                    // the form below to the passcode field, and editing sets it back to null; the
                    // shown name prefers the passkey's user over the device-token username.
                    SecondaryLoginContainer(
                        hasBiometrics = hasBiometrics,
                        hasPasscode = hasPasscode,
                        hasPasskey = passkeyUser != null,
                        onBiometricLoginSelected = { logInWithBiometrics(org) },
                        onEditSelected = { passcode = null },
                        onPasscodeLoginSelected = { passcode = "" },
                        onPasskeyLoginSelected = { logInWithPasskey(org) },
                        username = passkeyUser ?: hosting?.getDeviceTokenLoginUsername(orgId).orEmpty(),
                        loginMethods = emptyList(),
                        transitionModeForAXFocus = LoginMode.Secondary,
                        isLoading = isLoading,
                        isEnabled = !isLoading,
                        isPasskeyEnabled = getAuthenticationComponentAPI()?.isPasskeyLoginAvailable == true,
                        theme = org.theme
                    )
                }
                // Local copy of passcode so the text field and the button use the same value in
                // this pass.
                val code = passcode
                if (code != null) {
                    OutlinedTextField(
                        value = code,
                        onValueChange = { passcode = it },
                        label = { Text(stringResource(R.string.wp_login_passcode_label)) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Enabled even with an empty passcode; a wrong one is rejected in
                    // logInWithPasscode.
                    CoreButton(onClick = { logInWithPasscode(org, code) }, enabled = !isLoading, label = stringResource(R.string.wp_login_log_in),
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
                } else {
                    EpicIDLabel(focusLabel = "", owner = LoginMode.EpicID, modifier = Modifier.padding(top = 16.dp))
                    OutlinedTextField(value = username, onValueChange = { username = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text(stringResource(R.string.wp_login_password_label)) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Requires a non-blank username and a non-empty password; the password is sent
                    // as typed, with no trimming.
                    CoreButton(
                        onClick = { logIn(IAuthenticationComponentAPI.LoginRequest(org, IAuthenticationComponentAPI.LoginRequest.AuthType.PASSWORD, username, password)) },
                        enabled = !isLoading && username.isNotBlank() && password.isNotEmpty(),
                        label = stringResource(R.string.wp_login_log_in),
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
                    )
                }
                // Help and sign-up are offered only when the hosting application says it can
                // launch them for this organization, and neither is offered when it is null.
                val canGetHelp = hosting?.canLaunchForgotPasswordWorkflow(this@LoginActivity, org) == true
                ActionButtonsContainer(
                    hasSupportOptions = canGetHelp,
                    canLaunchSignUp = hosting?.canLaunchSignUpWorkflow(org) == true,
                    onSignUpSelected = { hosting?.launchSignUpWorkflow(this@LoginActivity, org, org.theme, null) },
                    onNeedHelpSelected = { hosting?.launchForgotPasswordWorkflow(this@LoginActivity, org, org.theme) },
                    enabled = !isLoading,
                    theme = org.theme,
                    modifier = Modifier
                )
            }
            // Shown whether or not an organization is selected, so phonebook errors appear under
            // the empty list.
            error?.let { MyChartText(text = it, fontRamp = FontRamp.Body, modifier = Modifier.padding(top = 16.dp)) }
        }
    }

    /**
     * Also stores the choice as WebServer.preLoginServer, which onCreate falls back to when no
     * organization is passed in; it leaves passcode mode and clears any earlier error.
     */
    private fun selectOrganization(server: WebServer) {
        organization = server
        WebServer.preLoginServer = server
        passcode = null
        error = null
    }

    /** A saved passcode unlocks the organization's device login. */
    private fun logInWithPasscode(org: WebServer, code: String) {
        val hosting = hostingApplication ?: return
        // Any answer other than PASSCODE_MATCHES counts as a wrong passcode and no login is tried;
        // a match sends the saved device token and its username as a DEVICE_TOKEN login.
        if (hosting.tryPasscodeLogin(this, org.orgId, code) != PASSCODE_MATCHES) {
            error = getString(R.string.wp_login_wrong_passcode)
            return
        }
        logIn(IAuthenticationComponentAPI.LoginRequest(org, IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN,
            hosting.getDeviceTokenLoginUsername(org.orgId), hosting.getDeviceLoginToken(org.orgId)))
    }

    /** A passed biometric check unlocks the organization's device login. */
    private fun logInWithBiometrics(org: WebServer) {
        val hosting = hostingApplication ?: return
        // The same cipher goes into the prompt's CryptoObject and, after success, into
        // getDeviceBiometricLoginToken, so the token is read with the cipher the biometric check
        // unlocked.
        val cipher = hosting.getBiometricLoginCipher()
        // Only success is handled: "Not now", a cancel or a failed check leave the screen as it
        // was.
        BiometricPrompt.Builder(this)
            .setTitle(getString(R.string.wp_login_login_with_biometrics))
            .setNegativeButton(getString(R.string.wp_generic_not_now), mainExecutor) { _, _ -> }
            .build()
            .authenticate(BiometricPrompt.CryptoObject(cipher), CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    logIn(IAuthenticationComponentAPI.LoginRequest(org, IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN,
                        hosting.getDeviceTokenLoginUsername(org.orgId), hosting.getDeviceBiometricLoginToken(org.orgId, cipher)))
                }
            })
    }

    /** The device's passkey for the organization answers the server's challenge, and the assertion logs in. */
    private fun logInWithPasskey(org: WebServer) {
        // Set before the coroutine starts, so the buttons are disabled while the options are
        // fetched and the credential manager is open.
        isLoading = true
        lifecycleScope.launch {
            val credential = try {
                // Asked without a user, since no one is logged in yet; the options JSON is passed
                // on as text to the credential request.
                val options = LoginWebServiceAPI.callPasskeyService(org.url, "_2025/Passkey/AuthenticationOptions", null)
                val request = GetCredentialRequest(listOf(GetPublicKeyCredentialOption(options.toString())))
                // Throws if the user cancels or no passkey is found, and the cast fails if the
                // returned credential is not a public key one; all of these end in the catch
                // below.
                val assertion = CredentialManager.create(this@LoginActivity).getCredential(this@LoginActivity, request).credential as PublicKeyCredential
                val json = JsonParser.parseString(assertion.authenticationResponseJson).asJsonObject
                // The assertion JSON is split into its type, id and rawId strings, while response
                // is kept as JSON text.
                PasskeyCredential(json["type"].asString, json["id"].asString, json["rawId"].asString, json["response"].toString())
            } catch (e: Exception) {
                // Any failure in fetching, asking or parsing shows the server error and ends
                // loading without a login call.
                error = getString(R.string.wp_login_server_error)
                isLoading = false
                return@launch
            }
            // The passkey request goes through the same logIn as every other method, so it must be
            // a LoginRequest.
            logIn(PasskeyLoginRequest(org, credential, null))
        }
    }

    /**
     * Logs in, then completes the login: the session's user, server, patients and features are stored and the
     * screen after the login opens. An expired app does not log in.
     */
    private fun logIn(request: IAuthenticationComponentAPI.LoginRequest) {
        val hosting = hostingApplication ?: return
        // Checked before loading starts, so an expired app shows its message and never calls the
        // server.
        if (hosting.isAppExpired()) {
            error = getString(R.string.wp_login_app_expired)
            return
        }
        isLoading = true
        // Clears an earlier message so only this attempt's outcome shows.
        error = null
        lifecycleScope.launch {
            try {
                val response = LoginWebServiceAPI.performLogin(request)
                // Any status other than Success, including a missing one, is shown as invalid
                // credentials; the finally block still clears isLoading.
                if (response.loginStatus != LoginStatus.Success) {
                    error = getString(R.string.wp_login_invalid_credentials)
                    return@launch
                }
                // On success the steps run in this order: the hosting application stores the
                // login, the patient list is fetched for the session's user context, the session
                // timer starts, the theme loads, then the branding and async tasks run.
                hosting.onInitialLoginCompleted(this@LoginActivity, response, request.phonebookEntry, null)
                // With no user context after the first step, the remaining steps are skipped and
                // the screen stays open.
                val userContext = PersonProvider.userContext ?: return@launch
                // The patients come from a separate call made after the login, not from the login
                // response.
                hosting.onPatientsLoaded(LoginWebServiceAPI.getPatientAccesses(userContext, false).patientAccesses)
                hosting.startSessionTimer()
                // The organization's theme is in place before the screen after the login shows.
                suspendCoroutine { done -> hosting.loadLegacyThemeForServer(request.phonebookEntry, hosting.isCustomServerEnabled(), hosting.getDebugServerUrl()) { done.resume(it) } }
                hosting.performLoadingBrandingTasks(this@LoginActivity)
                hosting.performAsyncLoginTasks(this@LoginActivity)
                // The screen closes only when the hosting application reports that it handled the
                // completion; otherwise it stays open with loading cleared.
                if (hosting.handleLoginCompleted(this@LoginActivity, false)) {
                    finish()
                }
            } catch (e: Exception) {
                // An exception from any step, including those after the server accepted the login,
                // shows the server error.
                error = getString(R.string.wp_login_server_error)
            } finally {
                // Runs on every exit from the coroutine, including the early returns above.
                isLoading = false
            }
        }
    }

    companion object {
        /**
         * Keys for makeIntent's extras; onCreate reads the organization id as a string and the
         * parameters as a serialized HashMap.
         */
        private const val EXTRA_ORG_ID = "LoginActivity#orgId"
        private const val EXTRA_LOGIN_PARAMS = "LoginActivity#loginParams"
        /** IAuthenticationComponentHostingApplication.tryPasscodeLogin's answer for the right passcode */
        private const val PASSCODE_MATCHES = 1

        /**
         * @param orgId       the organization to log in to, or null to pick one
         * @param loginParams a deep link's login parameters ("token": log in with that session token)
         */
        @JvmStatic
        fun makeIntent(context: Context, orgId: String?, loginParams: HashMap<String, String>?): Intent =
            Intent(context, LoginActivity::class.java).putExtra(EXTRA_ORG_ID, orgId).putExtra(EXTRA_LOGIN_PARAMS, loginParams)
    }
}
