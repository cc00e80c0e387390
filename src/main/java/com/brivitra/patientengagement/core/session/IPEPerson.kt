package com.brivitra.patientengagement.core.session

/**
 * A person whose record the session can show: the signed-in user or a patient the user has access to.
 */
interface IPEPerson {
    /** The name the app calls the person by. */
    val nickname: String?

    fun hasSecurityPoint(securityPoint: String): Boolean
}
