/*
 * Builds the login request for passkey sign-in on top of AuthenticateRequest, passing empty
 * strings as the first two base constructor arguments and forwarding the remaining ones unchanged.
 * The passkey credential stays private to this class and is written into the web-service call only
 * when addParameters runs. getTokenTag identifies the request with the "Passkey" tag.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.webservice.WebService

class AuthenticatePasskeyRequest(
    private val credential: PasskeyCredential, val sessionAffinityCookie: String?,
    deviceId: String,
    appId: String,
    websiteName: String?,
    screenWidth: Int,
    screenHeight: Int,
    usernameEncrypted: Boolean,
    useLegacyAuthentication: Boolean,
    deepLink: IDeepLink?
) : AuthenticateRequest(
    "", "",
    deviceId,
    appId,
    websiteName,
    screenWidth,
    screenHeight,
    usernameEncrypted,
    useLegacyAuthentication,
    deepLink
) {

    override fun getTokenTag(): String {
        return TOKEN_TAG
    }

    /**
     * Lets the base class add its parameters first, then appends the credential's type, id, raw id
     * and authenticator assertion under the key names held in the companion object.
     */
    override fun addParameters(service: WebService<AuthenticateResponse>) {
        super.addParameters(service)
        service.addParameter(PASSKEY_TYPE, credential.type)
        service.addParameter(PASSKEY_ID, credential.id)
        service.addParameter(PASSKEY_RAW_ID, credential.rawId)
        service.addParameter(PASSKEY_ASSERTION, credential.authenticatorAssertion)
    }

    companion object {
        private const val PASSKEY_TYPE = "Type"
        private const val PASSKEY_ID = "Id"
        private const val PASSKEY_RAW_ID = "RawId"
        private const val PASSKEY_ASSERTION = "AuthenticatorAssertion"

        private const val TOKEN_TAG = "Passkey"
    }

}
