package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat

/** Client for the login area's authenticated web services. */
internal class GeneratedLoginWebServiceAPI private constructor() {

    /**
     * Lists the patients the user of [userContext] can access, the user's own record first when
     * [includeSelf]; [useRemoteSubjects] adds the patients of linked remote organizations. Not run yet.
     */
    fun getPatientAccesses(userContext: UserContext, includeSelf: Boolean, useRemoteSubjects: Boolean): WebService<GetPatientAccessesResponse> {
        val webService = WebService<GetPatientAccessesResponse>(true)
        // organization must be set, or this throws NullPointerException. The suffix is appended
        // with no separator, so url "X" gives "X_2021/PatientAccess/GetPatientAccesses".
        webService.setUrl("${userContext.organization!!.url}_2021/PatientAccess/GetPatientAccesses")
        // The call runs as the context's user, so the list reflects that user's accesses.
        webService.setUser(userContext.user)
        // Both flags are always sent, as booleans.
        webService.addParameter("IncludeSelf", includeSelf)
        webService.addParameter("UseRemoteSubjects", useRemoteSubjects)
        // Requests are sent and replies parsed as JSON. The reply is read into
        // GetPatientAccessesResponse.
        webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON))
        webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetPatientAccessesResponse::class.java))
        return webService
    }

    companion object {
        /**
         * Created once when the companion loads. The private constructor leaves getApi as the only
         * way in.
         */
        private val api = GeneratedLoginWebServiceAPI()

        fun getApi(): GeneratedLoginWebServiceAPI = api
    }
}
