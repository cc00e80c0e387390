package com.brivitra.patientengagement.core.session

import android.content.Context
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
    /**
     * Non-null, so getNickname with the fallback never returns null.
     */
    val fullname: String
    /**
     * The user's own patient record, or null. Contexts compare persons against it by identity.
     */
    val patient: IPEPatient?

    fun setIsLoginWithCentral(value: Boolean)

    /**
     * @return the session token in the form [tokenType] asks for
     */
    fun getToken(tokenType: TokenType): String

    fun setToken(value: String, tokenType: TokenType)

    fun isTimeout(): Boolean

    /**
     * @return the user's nickname; with [useFullNameFallback], the full name when there is no nickname
     */
    fun getNickname(context: Context, useFullNameFallback: Boolean): String? =
        if (useFullNameFallback && nickname.isNullOrEmpty()) fullname else nickname
}
