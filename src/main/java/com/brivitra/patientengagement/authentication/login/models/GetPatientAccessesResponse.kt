package com.brivitra.patientengagement.authentication.login.models

import com.google.gson.annotations.SerializedName

/** The patients the signed-in user can access, as the server lists them now. */
class GetPatientAccessesResponse {

    /**
     * Empty, not null, when the reply omits PatientAccesses.
     */
    @SerializedName("PatientAccesses")
    val patientAccesses: List<MyChartPatient> = ArrayList()
}
