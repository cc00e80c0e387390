package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.webservice.WebService

/** Client for the login area's authenticated web services. */
internal class GeneratedLoginWebServiceAPI private constructor() {

    /** Lists the patients the user of [userContext] can access (the user's own record first if [includeSelf]). */
    fun getPatientAccesses(userContext: UserContext, includeSelf: Boolean, useRemoteSubjects: Boolean): WebService<GetPatientAccessesResponse> {
        TODO()
    }

    companion object {
        private val api = GeneratedLoginWebServiceAPI()

        fun getApi(): GeneratedLoginWebServiceAPI = api
    }
}
