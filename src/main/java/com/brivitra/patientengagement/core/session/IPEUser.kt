package com.brivitra.patientengagement.core.session

import com.brivitra.patientengagement.core.webservice.annotation.TokenType

/**
 * The signed-in user.
 */
interface IPEUser : IPEPerson {
    var username: String
    val isRestrictedToProxySubjectAccess: Boolean
    var sessionAffinityCookie: String?
    val commandLocaleString: String?
    val deviceID: String
    val fullname: String
    val patient: IPEPatient?

    fun setIsLoginWithCentral(value: Boolean)

    /**
     * @return the session token in the form [tokenType] asks for
     */
    fun getToken(tokenType: TokenType): String

    fun setToken(value: String, tokenType: TokenType)

    fun isTimeout(): Boolean
}
