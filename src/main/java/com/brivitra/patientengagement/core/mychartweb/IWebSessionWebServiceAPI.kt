/*
 * Declares nine request builders in three groups (login token, web-session URL and page URL), each
 * for a patient context, an encounter context or a user context. Each returns an IWebService typed
 * with its answer: LoginTokenInfo for the token calls and String for the others.
 */
package com.brivitra.patientengagement.core.mychartweb

import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.webservice.IWebService

/**
 * Server calls that open a web session on one of the organization's pages, for the user or for one of
 * the user's patients, or for an encounter of a patient.
 */
interface IWebSessionWebServiceAPI {
    /**
     * On top of the destination, query parameters, access type and website name, login-token calls
     * also send whether the organization is external, its ID and whether it is a health system
     * partner.
     */
    fun getLoginTokenForPrimaryContext(context: PatientContext?, destination: String, queryParameters: List<Parameter>, accessType: String, websiteName: String, isExternal: Boolean, organizationId: String, isHSP: Boolean): IWebService<LoginTokenInfo>

    fun getLoginTokenForSecondaryContext(context: EncounterContext?, destination: String, queryParameters: List<Parameter>, accessType: String, websiteName: String, isExternal: Boolean, organizationId: String, isHSP: Boolean): IWebService<LoginTokenInfo>

    fun getLoginTokenForUserContext(context: UserContext, destination: String, queryParameters: List<Parameter>, accessType: String, websiteName: String, isExternal: Boolean, organizationId: String, isHSP: Boolean): IWebService<LoginTokenInfo>

    /**
     * The patient and encounter variants accept a null context in their signatures, while the user
     * variants do not. The URL calls list websiteName, accessType and queryParameters in that
     * order, unlike the token calls.
     */
    fun requestWebSessionUrlForPrimaryContext(context: PatientContext?, destination: String, websiteName: String, accessType: String, queryParameters: List<Parameter>): IWebService<String>

    fun requestWebSessionUrlForSecondaryContext(context: EncounterContext?, destination: String, websiteName: String, accessType: String, queryParameters: List<Parameter>): IWebService<String>

    fun requestWebSessionUrlForUserContext(context: UserContext, destination: String, websiteName: String, accessType: String, queryParameters: List<Parameter>): IWebService<String>

    fun requestMyChartUrlForPrimaryContext(context: PatientContext?, destination: String, websiteName: String, accessType: String, queryParameters: List<Parameter>): IWebService<String>

    fun requestMyChartUrlForSecondaryContext(context: EncounterContext?, destination: String, websiteName: String, accessType: String, queryParameters: List<Parameter>): IWebService<String>

    fun requestMyChartUrlForUserContext(context: UserContext, destination: String, websiteName: String, accessType: String, queryParameters: List<Parameter>): IWebService<String>
}
