/*
 * Builds, without running, the web-session requests behind the IWebSessionWebServiceAPI calls.
 * Each public method funnels into request, which sets the endpoint URL, user, user agent and JSON
 * processors along with the shared Destination, AccessType and QueryParameters fields. loginToken
 * adds three organization fields and asks for a LoginTokenInfo, while url asks for a plain string.
 * The caller gets the configured service back and is left to start it.
 */
package com.brivitra.patientengagement.core.mychartweb

import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.IPEPatientIndex
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.webservice.IWebService
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat

/**
 * [IWebSessionWebServiceAPI] over the organization's web server: authenticated JSON POSTs to
 * `<organization url>_2019/websession/{logintoken,websessionurl,pageurl}`. A patient's (or a patient's
 * encounter's) calls also send the patient's index.
 */
class GeneratedWebSessionWebServiceAPI private constructor() : IWebSessionWebServiceAPI {
    companion object {
        /**
         * The constructor is private, so this factory is the way to get an instance, and it is
         * typed as the interface.
         */
        fun create(): IWebSessionWebServiceAPI = GeneratedWebSessionWebServiceAPI()
    }

    /**
     * Patient and encounter contexts are nullable in the interface but required here, so a null
     * one throws NullPointerException before any request is built. Both are passed where a
     * UserContext is taken.
     */
    override fun getLoginTokenForPrimaryContext(context: PatientContext?, destination: String, queryParameters: List<Parameter>, accessType: String, websiteName: String, isExternal: Boolean, organizationId: String, isHSP: Boolean) =
        loginToken(context!!, destination, queryParameters, accessType, websiteName, isExternal, organizationId, isHSP)

    override fun getLoginTokenForSecondaryContext(context: EncounterContext?, destination: String, queryParameters: List<Parameter>, accessType: String, websiteName: String, isExternal: Boolean, organizationId: String, isHSP: Boolean) =
        loginToken(context!!, destination, queryParameters, accessType, websiteName, isExternal, organizationId, isHSP)

    override fun getLoginTokenForUserContext(context: UserContext, destination: String, queryParameters: List<Parameter>, accessType: String, websiteName: String, isExternal: Boolean, organizationId: String, isHSP: Boolean) =
        loginToken(context, destination, queryParameters, accessType, websiteName, isExternal, organizationId, isHSP)

    /**
     * Web-session-URL and page-URL calls differ only in the endpoint name, and both return the
     * answer as a String.
     */
    override fun requestWebSessionUrlForPrimaryContext(context: PatientContext?, destination: String, websiteName: String, accessType: String, queryParameters: List<Parameter>) =
        url("websessionurl", context!!, destination, websiteName, accessType, queryParameters)

    override fun requestWebSessionUrlForSecondaryContext(context: EncounterContext?, destination: String, websiteName: String, accessType: String, queryParameters: List<Parameter>) =
        url("websessionurl", context!!, destination, websiteName, accessType, queryParameters)

    override fun requestWebSessionUrlForUserContext(context: UserContext, destination: String, websiteName: String, accessType: String, queryParameters: List<Parameter>) =
        url("websessionurl", context, destination, websiteName, accessType, queryParameters)

    override fun requestMyChartUrlForPrimaryContext(context: PatientContext?, destination: String, websiteName: String, accessType: String, queryParameters: List<Parameter>) =
        url("pageurl", context!!, destination, websiteName, accessType, queryParameters)

    override fun requestMyChartUrlForSecondaryContext(context: EncounterContext?, destination: String, websiteName: String, accessType: String, queryParameters: List<Parameter>) =
        url("pageurl", context!!, destination, websiteName, accessType, queryParameters)

    override fun requestMyChartUrlForUserContext(context: UserContext, destination: String, websiteName: String, accessType: String, queryParameters: List<Parameter>) =
        url("pageurl", context, destination, websiteName, accessType, queryParameters)

    /**
     * The argument order differs between the groups: the login-token methods take queryParameters
     * before accessType and websiteName, while the URL methods take websiteName, accessType and
     * then queryParameters. All of them reach request in the same order.
     */
    private fun loginToken(context: UserContext, destination: String, queryParameters: List<Parameter>, accessType: String, websiteName: String, isExternal: Boolean, organizationId: String, isHSP: Boolean): IWebService<LoginTokenInfo> {
        val service = request("logintoken", context, LoginTokenInfo::class.java, destination, websiteName, accessType, queryParameters)
        // These are the same three facts PEOrganizationInfo holds, and only login-token requests
        // send them.
        service.addParameter("IsExternal", isExternal)
        service.addParameter("OrganizationID", organizationId)
        service.addParameter("IsHSP", isHSP)
        return service
    }

    private fun url(endpoint: String, context: UserContext, destination: String, websiteName: String, accessType: String, queryParameters: List<Parameter>): IWebService<String> =
        request(endpoint, context, String::class.java, destination, websiteName, accessType, queryParameters)

    private fun <T> request(endpoint: String, context: UserContext, responseClass: Class<T>, destination: String, websiteName: String, accessType: String, queryParameters: List<Parameter>): WebService<T> {
        val service = WebService<T>(true)
        // The organization URL is used as a prefix as it stands, with no separator added; with no
        // organization, the path begins with _2019.
        service.setUrl("${context.organization?.url.orEmpty()}_2019/websession/$endpoint")
        service.setUser(context.user)
        service.setUserAgent(UserAgentProvider.getInstance().buildUserAgent())
        // The website name travels as a header rather than as a body parameter.
        service.addHeader("X-Epic-WebsiteName", websiteName)
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON))
        service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, responseClass))
        service.addParameter("Destination", destination)
        service.addParameter("AccessType", accessType)
        // When the context is a PatientContext whose patient implements IPEPatientIndex,
        // PatientIndex is added as well; any other context sends none.
        service.addParameter("QueryParameters", queryParameters)
        ((context as? PatientContext)?.patient as? IPEPatientIndex)?.let { service.addParameter("PatientIndex", it.patientIndex) }
        // The service is returned unstarted, since nothing here calls run.
        return service
    }
}
