/*
 * Sends the app's login and related web service calls. The callback form of performLogin maps the
 * request's auth type to an endpoint URL and a request model, then hands both to the private login
 * method. login builds a JSON POST WebService with locale and website headers, and it follows a
 * RedirectToHome answer once before calling the caller's listener. The suspending functions wrap a
 * callback-based WebService in suspendCoroutine on the IO dispatcher, so callers get the response
 * or its exception directly. The callback form of performLogin returns the service without
 * starting it, so the caller must call run().
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.content.res.Resources

import com.brivitra.patientengagement.authentication.login.models.AuthenticateDeviceRequest
import com.brivitra.patientengagement.authentication.login.models.AuthenticatePasskeyRequest
import com.brivitra.patientengagement.authentication.login.models.AuthenticatePasswordRequest
import com.brivitra.patientengagement.authentication.login.models.AuthenticateRequest
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.authentication.login.models.AuthenticateTokenRequest
import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse
import com.brivitra.patientengagement.authentication.login.models.PasskeyLoginRequest
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat
import com.google.gson.JsonObject

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no state between calls; each call reads the component APIs again and builds a fresh
 * WebService.
 */
internal object LoginWebServiceAPI {

    /**
     * The `when` covers every AuthType, so resourceUrl and request are both assigned before login
     * is called.
     */
    @JvmStatic
    fun performLogin(loginRequest: IAuthenticationComponentAPI.LoginRequest, onComplete: OnWebServiceCompleteListener<AuthenticateResponse>, onError: OnWebServiceErrorListener): WebService<AuthenticateResponse> {

        // Each branch appends its endpoint suffix to this base with plain string concatenation.
        // Only the PASSWORD suffix starts with a slash, so for base "B" the PASSWORD branch gives
        // "B/authenticate" and the DEVICE_TOKEN branch gives "B_2015/auth/device/authenticate".
        val url = loginRequest.phonebookEntry.url

        // These are the system display metrics in pixels. Every request model receives them as
        // width, height in that order.
        val height: Int = Resources.getSystem().displayMetrics.heightPixels
        val width: Int = Resources.getSystem().displayMetrics.widthPixels

        // The `!!` throws a NullPointerException if no Application component API is registered.
        val applicationComponentAPI: IApplicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application,
                IApplicationComponentAPI::class.java)!! as IApplicationComponentAPI

        // appKey and deviceId may be null here. Every branch dereferences both with `!!`, so a
        // missing value throws before any request is built or sent.
        val appKey = applicationComponentAPI.getApplicationKey()
        val deviceId = applicationComponentAPI.getDeviceId()

        val request: AuthenticateRequest
        val resourceUrl: String
        when (loginRequest.authType) {
            // This is the only branch that passes isWithCentral to its request model.
            IAuthenticationComponentAPI.LoginRequest.AuthType.PASSWORD -> {
                resourceUrl = "$url${"/authenticate"}"
                request = AuthenticatePasswordRequest(
                        loginRequest.username,
                        loginRequest.authValue,
                        deviceId!!,
                        appKey!!,
                        loginRequest.phonebookEntry.websiteName,
                        width, height,
                        loginRequest.isAuthValueEncrypted,
                        loginRequest.useLegacyAuthentication,
                        loginRequest.deepLink,
                        loginRequest.isWithCentral
                )
            }
            IAuthenticationComponentAPI.LoginRequest.AuthType.PASSKEY -> {
                resourceUrl = "$url${"_2025/Passkey/Authenticate"}"
                // Passkey logins need the credential and the session affinity cookie, which only
                // PasskeyLoginRequest carries. Any other LoginRequest with this auth type fails
                // with an AssertionError.
                val passkeyLoginRequest = loginRequest as? PasskeyLoginRequest ?: throw AssertionError("LoginRequest is not a PasskeyLoginRequest")
                request = AuthenticatePasskeyRequest(
                    passkeyLoginRequest.credential,
                    passkeyLoginRequest.sessionAffinityCookie,
                    deviceId!!,
                    appKey!!,
                    loginRequest.phonebookEntry.websiteName,
                    width, height,
                    loginRequest.isAuthValueEncrypted,
                    loginRequest.useLegacyAuthentication,
                    loginRequest.deepLink
                )
            }
            IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN -> {
                resourceUrl = "$url${"_2015/auth/device/authenticate"}"
                request = AuthenticateDeviceRequest(
                        loginRequest.username,
                        loginRequest.authValue,
                        deviceId!!,
                        appKey!!,
                        loginRequest.phonebookEntry.websiteName,
                        width, height,
                        loginRequest.isAuthValueEncrypted,
                        loginRequest.useLegacyAuthentication,
                        loginRequest.deepLink
                )
            }
            IAuthenticationComponentAPI.LoginRequest.AuthType.TOKEN -> {
                // A null or empty username selects the "_2021" token endpoint. Any other username
                // selects the "_2016" one, and both use the same AuthenticateTokenRequest.
                resourceUrl = if (StringUtils.isNullOrEmpty(loginRequest.username)) "$url${"_2021/token/authenticate"}"
                else "$url${"_2016/token/authenticate"}"
                request = AuthenticateTokenRequest(
                        loginRequest.username,
                        loginRequest.authValue,
                        deviceId!!,
                        appKey!!,
                        loginRequest.phonebookEntry.websiteName,
                        width, height,
                        loginRequest.isAuthValueEncrypted,
                        loginRequest.useLegacyAuthentication,
                        loginRequest.deepLink
                )
            }
            // OAUTH_TOKEN and CENTRAL_ACCESS_TOKEN build the same URL and the same request, so
            // changing one without the other makes them differ.
            IAuthenticationComponentAPI.LoginRequest.AuthType.OAUTH_TOKEN -> {
                resourceUrl = "$url${"_2021/oauthtoken/authenticate"}"
                request = AuthenticateTokenRequest(
                        loginRequest.username,
                        loginRequest.authValue,
                        deviceId!!,
                        appKey!!,
                        loginRequest.phonebookEntry.websiteName,
                        width, height,
                        loginRequest.isAuthValueEncrypted,
                        loginRequest.useLegacyAuthentication,
                        loginRequest.deepLink
                )
            }
            IAuthenticationComponentAPI.LoginRequest.AuthType.CENTRAL_ACCESS_TOKEN -> {
                resourceUrl = "$url${"_2021/oauthtoken/authenticate"}"
                request = AuthenticateTokenRequest(
                        loginRequest.username,
                        loginRequest.authValue,
                        deviceId!!,
                        appKey!!,
                        loginRequest.phonebookEntry.websiteName,
                        width, height,
                        loginRequest.isAuthValueEncrypted,
                        loginRequest.useLegacyAuthentication,
                        loginRequest.deepLink
                )
            }
        }

        // false marks this as the first attempt, which lets login follow one RedirectToHome
        // answer.
        return login(resourceUrl, request, loginRequest.phonebookEntry.websiteName, onComplete, onError, false)
    }

    /**
     * Suspending function. Logs in with the given request on the IO dispatcher.
     *
     * @param loginRequest The [IAuthenticationComponentAPI.LoginRequest]
     * @return The [AuthenticateResponse]
     */
    @JvmStatic
    suspend fun performLogin(loginRequest: IAuthenticationComponentAPI.LoginRequest): AuthenticateResponse {
        // suspendCoroutine suspends until exactly one listener fires. A completion resumes with
        // the response, and an error rethrows the error's exception in the caller's coroutine.
        return withContext(Dispatchers.IO) {
            suspendCoroutine { continuation ->
                performLogin(
                        loginRequest,
                        { response ->
                            continuation.resume(response)
                        },
                        { error ->
                            continuation.resumeWithException(error.exception)
                        }
                ).run()
            }
        }
    }

    /**
     * Suspending function. POSTs [parameters] to the organization's passkey service [path] under [url], as [user]
     * when one is signed in, and returns its JSON answer.
     */
    suspend fun callPasskeyService(url: String, path: String, user: IPEUser?, parameters: Map<String, Any?> = emptyMap()): JsonObject {
        return withContext(Dispatchers.IO) {
            // The constructor flag is true exactly when a user is given. setUser is called even
            // when the user is null.
            val service = WebService<JsonObject>(user != null)
            service.setUrl("$url$path")
            service.setUser(user)
            // Each map entry becomes one request parameter. With the default empty map the POST
            // carries no parameters.
            parameters.forEach { (name, value) -> service.addParameter(name, value) }
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON))
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, JsonObject::class.java))
            // The listener's JsonObject is returned as is. An error rethrows its exception from
            // this function.
            suspendCoroutine { continuation ->
                service.setOnCompleteListener { continuation.resume(it) }.setOnErrorListener { continuation.resumeWithException(it.exception) }.run()
            }
        }
    }

    @JvmStatic
    suspend fun getPatientAccesses(userContext: UserContext, useRemoteSubjects: Boolean): GetPatientAccessesResponse {
        return withContext(Dispatchers.IO) {
            // The second argument is always true here. Only useRemoteSubjects varies with the
            // caller.
            val patientAccessesRequest = GeneratedLoginWebServiceAPI
                    .getApi()
                    .getPatientAccesses(userContext, true, useRemoteSubjects)
            suspendCoroutine { continuation ->
                patientAccessesRequest.setOnCompleteListener { response ->
                    continuation.resume(response)
                }.setOnErrorListener { error ->
                    continuation.resumeWithException(error.exception)
                }.run()
            }
        }
    }

    /**
     * Builds the service but does not run it. isRedirectedLogin is false on the first call and
     * true on the single follow-up to a home URL.
     */
    private fun login(url: String, request: AuthenticateRequest, websiteName: String, onComplete: OnWebServiceCompleteListener<AuthenticateResponse>, onError: OnWebServiceErrorListener, isRedirectedLogin: Boolean): WebService<AuthenticateResponse> {
        // Passes false to the constructor, unlike callPasskeyService, which passes true when it
        // has a user. No user is set on login requests.
        val postSessionRequest = WebService<AuthenticateResponse>(false)

        postSessionRequest.setUrl(url)
        // The request model writes its own fields into the service as parameters, so the body
        // depends on which AuthenticateRequest subclass was chosen.
        request.addParameters(postSessionRequest)
        postSessionRequest.setUserAgent(UserAgentProvider.getInstance().buildUserAgent())
        postSessionRequest.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON))
        postSessionRequest.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, AuthenticateResponse::class.java))

        val applicationComponentAPI: IApplicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application,
                IApplicationComponentAPI::class.java)!! as IApplicationComponentAPI
        // The locale is read when the service is built, not when it runs. Building it again after
        // a locale change picks up the new code.
        postSessionRequest.addHeader("X-Epic-Locale", applicationComponentAPI.getCurrentLocale().getLocaleCode())
        postSessionRequest.addHeader("X-Epic-WebsiteName", websiteName)
        // Only passkey requests with a non-null sessionAffinityCookie get a Cookie header. Other
        // request types never send one from here.
        if (request is AuthenticatePasskeyRequest) {
            request.sessionAffinityCookie?.let {
                postSessionRequest.addHeader("Cookie", it)
            }
        }

        // `response!!` throws if the processor hands back a null response. On a redirect, login is
        // called again with the same request, website name and listeners, aimed at
        // userData.homeUrl, and the new service is run at once. A second RedirectToHome then goes
        // to onComplete as an ordinary response. The caller only holds the first service, not the
        // follow-up one.
        postSessionRequest.setOnCompleteListener { response ->
            // A redirect to the home URL is followed only once
            if (response!!.loginStatus == LoginStatus.RedirectToHome && !isRedirectedLogin) {
                login(response.userData.homeUrl, request, websiteName, onComplete, onError, true).run()
            } else {
                onComplete.onWebServiceComplete(response)
            }
        }.setOnErrorListener(onError)
        // Not yet started. performLogin's callback form returns it as is, and the suspending form
        // runs it.
        return postSessionRequest
    }
}
