package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.session.IPEPatient
import com.google.gson.annotations.SerializedName

/** A patient record the user can access (an element of the user data's PatientAccesses). */
open class MyChartPatient : MyChartPerson(), IPEPatient {

    @SerializedName("IsContextForRedeemedOAuthToken")
    val isContextForRedeemedOauthToken: Boolean = false

    override val fullname: String?
        get() = legalName
}
