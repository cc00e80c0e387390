/*
 * Defines the JSON response shapes of the external-account calls and builds the WebService
 * requests that link a device, unlink it and fetch account info. Each public method of
 * ExternalAccountApi goes through request, which sets the URL, user, user agent, device header and
 * JSON processors, and then adds its own parameters. Gson parses each response into the class
 * handed to request, so the SerializedName keys must match the server's JSON.
 */
package epic.mychart.android.library.externalaccounts.shared.interfaces

import com.brivitra.patientengagement.core.session.IPEPatientIndex
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat
import com.google.gson.annotations.SerializedName
import epic.mychart.android.library.externalaccounts.shared.models.ExternalAccountInfo
import epic.mychart.android.library.externalaccounts.shared.models.LinkedDevice
import epic.mychart.android.library.utilities.AppPreferences

/** The server's answer to an external-account or readings call */
open class ExternalAccountResponse {
    /**
     * Every response subclass inherits this field, and Gson leaves it null when the JSON has no
     * Status key.
     */
    @SerializedName("Status")
    var status: String? = null
}

/** The server's answer to a link: the patient's link at the organization and the device's own link */
class LinkExternalAccountResponse : ExternalAccountResponse() {
    @SerializedName("OrganizationId")
    var organizationId: String? = null

    @SerializedName("ExternalLinkId")
    var externalLinkId: String? = null
}

/**
 * The answer to GetAccountInfo; accountInfo is null when the server leaves out AccountInfo.
 */
class ExternalAccountInfoResponse : ExternalAccountResponse() {
    @SerializedName("AccountInfo")
    var accountInfo: ExternalAccountInfo? = null
}

/** Hands out the external-account web services */
object ExternalAccountApiProvider {
    fun getApi(): ExternalAccountApi = ExternalAccountApi
}

/**
 * The patient's external accounts on the organization's server: authenticated JSON POSTs to
 * `<organization url>_2014/ExternalAccounts/{LinkDevice,UnlinkDevice,GetAccountInfo}`, sent for the context's
 * patient from this phone.
 */
object ExternalAccountApi {
    fun linkDevice(context: PatientContext, device: LinkedDevice): WebService<LinkExternalAccountResponse> =
        request(context, "LinkDevice", LinkExternalAccountResponse::class.java).apply {
            // The JSON request processor serializes the whole LinkedDevice, and its source is also
            // sent on its own as that source's string form.
            addParameter("Device", device)
            addParameter("Source", device.source.string)
        }

    fun unlinkDevice(context: PatientContext, deviceId: String, source: String): WebService<ExternalAccountResponse> =
        request(context, "UnlinkDevice", ExternalAccountResponse::class.java).apply {
            addParameter("DeviceId", deviceId)
            addParameter("Source", source)
        }

    fun getExternalAccountInfo(context: PatientContext, deviceId: String, linkId: String, source: String): WebService<ExternalAccountInfoResponse> =
        request(context, "GetAccountInfo", ExternalAccountInfoResponse::class.java).apply {
            addParameter("DeviceId", deviceId)
            addParameter("LinkId", linkId)
            addParameter("Source", source)
        }

    private fun <T> request(context: PatientContext, endpoint: String, responseClass: Class<T>): WebService<T> {
        val service = WebService<T>(true)
        service.setUrl("${context.organization?.url.orEmpty()}_2014/ExternalAccounts/$endpoint")
        service.setUser(context.user)
        service.setUserAgent(UserAgentProvider.getInstance().buildUserAgent())
        service.addHeader("X-Epic-DeviceID", AppPreferences.id())
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON))
        service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, responseClass))
        (context.patient as? IPEPatientIndex)?.let { service.addParameter("PatientIndex", it.patientIndex) }
        // The service is built but not sent here, and the callers' apply blocks add their
        // parameters after PatientIndex, which is added only when the patient implements
        // IPEPatientIndex.
        return service
    }
}
