/*
 * Builds the parameters of an authenticate call. The base class holds the shared fields and writes
 * them to a WebService in a fixed order, and each subclass only names the parameter that carries
 * the secret. A caller builds the request kind that matches the login method and calls
 * addParameters on the service; the password kind adds one extra flag after the shared ones.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.webservice.WebService

/**
 * Body of an authenticate call: who logs in, with what secret, from which device and app. Each kind
 * of request sends its secret under its own tag.
 */
abstract class AuthenticateRequest(
    private val username: String?,
    private val authValue: String?,
    private val deviceId: String,
    private val appId: String,
    private val websiteName: String?,
    private val screenWidth: Int,
    private val screenHeight: Int,
    private val authValueEncrypted: Boolean,
    private val useLegacyAuthentication: Boolean,
    private val deepLink: IDeepLink?
) {

    /**
     * Parameter name for authValue; for example, a device request sends its token as
     * "DeviceToken", while the username and the other fields keep the same names for every kind.
     */
    abstract fun getTokenTag(): String

    /**
     * Subclasses that add parameters call this first, so the shared ones come before their own.
     */
    open fun addParameters(service: WebService<AuthenticateResponse>) {
        service.addParameter("Username", username)
        service.addParameter(getTokenTag(), authValue)
        service.addParameter("IsEncrypted", authValueEncrypted)
        service.addParameter("DeviceID", deviceId)
        service.addParameter("AppID", appId)
        service.addParameter("WebsiteName", websiteName)
        service.addParameter("ScreenWidth", screenWidth)
        service.addParameter("ScreenHeight", screenHeight)
        service.addParameter("UseLegacyAuthentication", useLegacyAuthentication)
        // The DeepLink parameter is left out entirely when there is no deep link, rather than sent
        // empty.
        deepLink?.let { service.addParameter("DeepLink", it.url) }
    }
}

/**
 * The only kind with a parameter of its own, IsWithCentral.
 */
class AuthenticatePasswordRequest(
    username: String?,
    authValue: String?,
    deviceId: String,
    appId: String,
    websiteName: String?,
    screenWidth: Int,
    screenHeight: Int,
    authValueEncrypted: Boolean,
    useLegacyAuthentication: Boolean,
    deepLink: IDeepLink?,
    private val isWithCentral: Boolean
) : AuthenticateRequest(username, authValue, deviceId, appId, websiteName, screenWidth, screenHeight, authValueEncrypted, useLegacyAuthentication, deepLink) {

    override fun getTokenTag(): String = "Password"

    override fun addParameters(service: WebService<AuthenticateResponse>) {
        super.addParameters(service)
        // Added after the shared parameters, as the last one.
        service.addParameter("IsWithCentral", isWithCentral)
    }
}

/** Log in from a registered device with its device token (the passcode / biometric login). */
class AuthenticateDeviceRequest(
    username: String?,
    authValue: String?,
    deviceId: String,
    appId: String,
    websiteName: String?,
    screenWidth: Int,
    screenHeight: Int,
    authValueEncrypted: Boolean,
    useLegacyAuthentication: Boolean,
    deepLink: IDeepLink?
) : AuthenticateRequest(username, authValue, deviceId, appId, websiteName, screenWidth, screenHeight, authValueEncrypted, useLegacyAuthentication, deepLink) {

    /**
     * Same shared parameters as the other kinds; only the secret's name differs.
     */
    override fun getTokenTag(): String = "DeviceToken"
}

/** Log in with a token the server issued (ticket, OAuth or central access token). */
class AuthenticateTokenRequest(
    username: String?,
    authValue: String?,
    deviceId: String,
    appId: String,
    websiteName: String?,
    screenWidth: Int,
    screenHeight: Int,
    authValueEncrypted: Boolean,
    useLegacyAuthentication: Boolean,
    deepLink: IDeepLink?
) : AuthenticateRequest(username, authValue, deviceId, appId, websiteName, screenWidth, screenHeight, authValueEncrypted, useLegacyAuthentication, deepLink) {

    /**
     * Sends authValue under "Token" and is otherwise identical to the device request.
     */
    override fun getTokenTag(): String = "Token"
}
