package com.brivitra.patientengagement.core.session

/**
 * A person whose record the session can show: the signed-in user or a patient the user has access to.
 */
interface IPEPerson {
    fun hasSecurityPoint(securityPoint: String): Boolean
}
