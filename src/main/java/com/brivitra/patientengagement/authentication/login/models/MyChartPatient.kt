package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.session.IPEPatientIndex
import com.google.gson.annotations.SerializedName

/** A patient record the user can access (an element of the user data's PatientAccesses). */
open class MyChartPatient : MyChartPerson(), IPEPatient, IPEPatientIndex {

    /** The patient's position in the user's patient list on the server (0 is the user's own record). */
    @SerializedName("PatientIndex")
    override val patientIndex: Int = -1

    /**
     * False when the reply omits the flag.
     */
    @SerializedName("IsContextForRedeemedOAuthToken")
    val isContextForRedeemedOauthToken: Boolean = false

    /**
     * Returns legalName, which defaults to an empty string, so it is never null despite the
     * nullable type.
     */
    override val fullname: String?
        get() = legalName

    /**
     * Transient keeps it out of parsing and serialization, so it is null again after every parse.
     */
    @Transient
    private var nowContextId: String? = null

    override fun setNowContextId(value: String?) {
        nowContextId = value
    }
}
