package epic.mychart.android.library.externalaccounts.shared.supportclasses

import android.content.Context
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.mychartweb.WebViewUtil
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat
import epic.mychart.android.library.customobjects.CustomObjectError
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.HealthDevice
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingsSyncResult
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountApiProvider
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountInfoResponse
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountListener
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountResponse
import epic.mychart.android.library.externalaccounts.shared.interfaces.FlowsheetReadingsSyncListener
import epic.mychart.android.library.externalaccounts.shared.interfaces.LinkExternalAccountListener
import epic.mychart.android.library.externalaccounts.shared.interfaces.LinkExternalAccountResponse
import epic.mychart.android.library.externalaccounts.shared.interfaces.UnlinkExternalAccountListener
import epic.mychart.android.library.externalaccounts.shared.models.ExternalAccountInfo
import epic.mychart.android.library.externalaccounts.shared.models.LinkedDevice
import epic.mychart.android.library.general.PersonProvider
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.AppPreferences
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

object FlowsheetReadingsSyncer {
    /**
     * Counts down once per finished request. When it reaches zero, the accumulated results are
     * delivered.
     */
    private val pendingBatches = AtomicInteger() // how many batches we're still waiting on before calling onSyncComplete
    /**
     * Synchronized because completion callbacks for different reading types may write here
     * concurrently. Keyed by reading type, so each type holds one result.
     */
    private val syncResults = Collections.synchronizedMap(HashMap<Int, FlowsheetReadingsSyncResult>())

    /**
     * Uploads the readings in [readingsMap] to the server, one request per reading type.
     *
     * @param serverUrl         Base URL of the server.
     * @param linkId            External account link ID received from the server.
     * @param readingsMap       Readings to upload, grouped by reading type.
     * @param isManualSync      True when the sync was initiated by the user; false for background syncs.
     * @param source            The source system the readings originated from (e.g. Health Connect).
     * @param listener          Called when all requests have finished or failed.
     */
    @JvmStatic
    fun syncReadings(
        serverUrl: String,
        linkId: String,
        readingsMap: Map<Int, MutableList<Any>>,
        isManualSync: Boolean,
        source: FlowsheetReadingExternalSource,
        listener: FlowsheetReadingsSyncListener) {
        syncReadingsInBatches(serverUrl, linkId, readingsMap, null, isManualSync, source, listener)
    }

    private fun onSyncFailure(readingType: Int, listener: FlowsheetReadingsSyncListener, error: WebServiceFailedException?) {
        // Defaults to FAILURE when the error is null or its type is not one of those listed.
        var result = FlowsheetReadingsSyncResult.FAILURE

        // Categorize the error type
        when (error?.exceptionType) {
            WebServiceExceptionType.WebClientConnectionError -> result = FlowsheetReadingsSyncResult.NETWORK_ERROR
            WebServiceExceptionType.WebServerError -> result = FlowsheetReadingsSyncResult.SERVER_ERROR
            WebServiceExceptionType.WebUnknownError -> result = FlowsheetReadingsSyncResult.UNKNOWN_ERROR
            WebServiceExceptionType.NoNetworkConnectionError -> result = FlowsheetReadingsSyncResult.NO_NETWORK
            else -> {}
        }

        // Check for specific error causes
        val cause = error?.cause
        // A timeout cause takes priority over the exception-type category. For example, a
        // WebClientConnectionError wrapping a SocketTimeoutException is recorded as TIMEOUT.
        if (cause is SocketTimeoutException) {
            result = FlowsheetReadingsSyncResult.TIMEOUT
        }

        syncResults[readingType] = result
        notifyListener(listener)
    }

    private fun onSyncResponse(readingType: Int, listener: FlowsheetReadingsSyncListener, response: ExternalAccountResponse?) {
        // A missing or empty status counts as FAILURE, so every request still decrements the
        // pending count.
        if (response != null && !StringUtils.isNullOrEmpty(response.status)) {
            val result = FlowsheetReadingsSyncResult.toSyncResult(response.status)
            syncResults[readingType] = result
            notifyListener(listener)
        } else {
            syncResults[readingType] = FlowsheetReadingsSyncResult.FAILURE
            notifyListener(listener)
        }
    }

    /**
     * Links a [LinkedDevice] for the current patient. On success the
     * [ExternalAccountCache] is updated so the local state immediately reflects the new link.
     *
     * No-ops when no patient context exists for the current server.
     *
     * @param context  Android [Context].
     * @param device      The [LinkedDevice] to link.
     * @param listener Called with [onSuccess] or [onFailure] when the request completes.
     */
    @JvmStatic
    fun linkDevice(context: Context, device: LinkedDevice, listener: LinkExternalAccountListener?) {
        val authSession = ContextProvider.getInstance()
        val session = PersonProvider.Companion
        // Returns with no callback when there is no patient context, so the listener is never
        // called.
        val authToken = authSession.getPatientContext(WebServer.currentServer, session.getCurrentUser(), session.getCurrentPatient()) ?: return

        val api = ExternalAccountApiProvider.getApi()
        api.linkDevice(authToken, device)
            .setCompleteListener { response -> onLinkSuccess(listener, device, context, response) }
            .setErrorListener { error -> onLinkFailure(listener, error) }
            .run()
    }

    /**
     * Unlinks a [LinkedDevice] by its id. Delegates to [unlinkDeviceById].
     *
     * @param context       Android [Context].
     * @param device           [LinkedDevice] to unlink.
     * @param unlinkListener Called with [onSucceeded] or [onFailure] when the request completes.
     */
    @JvmStatic
    fun unlinkDevice(context: Context?, device: LinkedDevice, unlinkListener: UnlinkExternalAccountListener?) {
        val externalLinkId = device.deviceId
        val externalSource = device.source
        // The device's id is passed as the target, and isDeviceAccount is fixed to false for the
        // stored-device lookup.
        unlinkDeviceById(context, externalLinkId, false, externalSource, unlinkListener)
    }

    /**
     * Links the current user through the [source].
     *
     * @param context       Android [Context]
     * @param source   The source system to link (e.g. Bluetooth device, Health Connect, etc).
     * @param unlinkListener Called with [onSuccess] or [onFailure] when the request completes.
     */
    @JvmStatic
    fun linkSource(context: Context, source: FlowsheetReadingExternalSource, unlinkListener: LinkExternalAccountListener?) {
        val device = LinkedDevice.fromSource(source)
        FlowsheetReadingsSyncer.linkDevice(context, device, unlinkListener)
    }

    /**
     * Unlinks the current user through the [source], using this device's id.
     *
     * @param context       Android [Context]
     * @param source  The source system to unlink (e.g. Bluetooth device, Health Connect, etc).
     * @param unlinkListener Called with [onSucceeded] or [onFailure] when the request completes.
     */
    @JvmStatic
    fun unlinkSource(context: Context?, source: FlowsheetReadingExternalSource, unlinkListener: UnlinkExternalAccountListener?) {
        // Uses this phone's id as the unlink target, which routes onUnlinkSuccess to the
        // whole-source branch.
        val deviceId = AppPreferences.id()
        FlowsheetReadingsSyncer.unlinkDeviceById(context, deviceId, false, source, unlinkListener)
    }

    @JvmStatic
    fun unlinkDeviceById(context: Context?, deviceId: String, isDeviceAccount: Boolean, source: FlowsheetReadingExternalSource, unlinkListener: UnlinkExternalAccountListener? = null) {
        val authSession = ContextProvider.getInstance()
        val session = PersonProvider.Companion
        val authToken= authSession.getPatientContext(WebServer.currentServer, session.getCurrentUser(), session.getCurrentPatient()) ?: return

        val api = ExternalAccountApiProvider.getApi()
        api.unlinkDevice(authToken, deviceId, source.getString())
            .setCompleteListener { response -> FlowsheetReadingsSyncer.onUnlinkSuccess(unlinkListener, deviceId, source, isDeviceAccount, context, response) }
            .setErrorListener { error -> FlowsheetReadingsSyncer.onUnlinkFailure(unlinkListener, error) }
            .run()
    }

    private fun notifyListener(listener: FlowsheetReadingsSyncListener) {
        // Every response and every failure passes through here exactly once, so the last request
        // to finish is the one that delivers the results.
        if (pendingBatches.decrementAndGet() > 0) {
            return  // More batches pending.
        }

        // The listener receives the live map, which is cleared right after. It must copy anything
        // it needs before returning.
        listener.onSyncComplete(syncResults)
        // Cleared so the next sync run starts with no results left over from this one.
        syncResults.clear()
    }

    private fun onLinkFailure(listener: LinkExternalAccountListener?, error: WebServiceFailedException?) {
        listener?.onFailure(if (error != null) CustomObjectError(error) else null)
    }

    private fun onLinkSuccess(listener: LinkExternalAccountListener?, device: LinkedDevice, context: Context, response: LinkExternalAccountResponse?) {
        if (response == null) {
            listener?.onFailure(null)
            return
        }

        // The status is compared without regard to case. Any value other than "SUCCESS" counts as
        // failure, with no error object.
        if (!"SUCCESS".equals(response.status, true)) {
            listener?.onFailure(null)
            return
        }

        // A successful status without an organization id is still reported as failure, and the
        // cache is left untouched.
        val organization = StringUtils.nullIfEmpty(response.organizationId)
        if (organization == null) {
            listener?.onFailure(null)
            return
        }

        // The cache is updated before the listener runs, so onSuccess handlers see the device as
        // linked.
        ExternalAccountCache.addLinkedDevice(device)

        // Only a HealthDevice gets the server's external link id and is saved to per-organization
        // storage.
        if (device is HealthDevice) {
            device.updateExternalLinkId(response.externalLinkId)
            LinkedOrganizationStorage.onDeviceLinked(device, organization)
        }

        // The web view cache is cleared so that web pages reflect the new link state.
        WebViewUtil.clearCache(context)
        listener?.onSuccess(organization)
    }

    private fun onLoadFailure(listener: ExternalAccountListener?, error: WebServiceFailedException?) {
        listener?.onFailure(if (error != null) CustomObjectError(error) else null)
    }

    private fun onLoadSuccess(listener: ExternalAccountListener?, externalSource: FlowsheetReadingExternalSource, response: ExternalAccountInfoResponse?) {
        if (response == null) {
            listener?.onFailure(null)
            return
        }

        if (!"SUCCESS".equals(response.status, true)) {
            listener?.onFailure(null)
            return
        }

        val info = response.accountInfo
        if (info == null) {
            listener?.onFailure(null)
            return
        }

        // The response does not carry the source, so it is set here before caching because
        // putAccount keys on it.
        info.setExternalSource(externalSource)
        ExternalAccountCache.putAccount(info)
        listener?.onLoaded()
    }

    private fun onUnlinkFailure(unlinkListener: UnlinkExternalAccountListener?, error: WebServiceFailedException?) {
        unlinkListener?.onFailure(if (error != null) CustomObjectError(error) else null)
    }

    private fun onUnlinkSuccess(unlinkListener: UnlinkExternalAccountListener?, token: String, externalSource: FlowsheetReadingExternalSource, isDeviceAccount: Boolean, context: Context?, response: ExternalAccountResponse?) {
        if (response == null) {
            unlinkListener?.onFailure(null)
            return
        }

        if (!"SUCCESS".equals(response.status, true)) {
            unlinkListener?.onFailure(null)
            return
        }

        // A token equal to this phone's id means the whole source was unlinked for this phone, not
        // a single device.
        if (token == AppPreferences.id()) {
            ExternalAccountCache.unlinkSource(externalSource)
            LinkedOrganizationStorage.unlinkMap()
        } else {
            // if we do not find this by id, force unlink with a new object
            val device: LinkedDevice =
                LinkedOrganizationStorage.getMapForCurrentOrgAndPatient()?.let { linkedMap ->
                    linkedMap.findDeviceById(token, isDeviceAccount)
                } ?: LinkedDevice(token, "", externalSource)

            // Cache and storage are both updated from the same object, either the stored device or
            // a placeholder that carries only id and source.
            ExternalAccountCache.removeLinkedDevice(device)
            LinkedOrganizationStorage.onDeviceUnlinked(device)
        }
        if (context != null) {
            // The context is optional here, so the web view cache is cleared only when a context
            // is given.
            WebViewUtil.clearCache(context)
        }
        unlinkListener?.onSucceeded()
    }

    /**
     * Fetches the [ExternalAccountInfo] for the given [linkId] and [source] from the
     * server and caches it via [ExternalAccountCache]. If an account is already cached for
     * [source], the listener is notified right away without a request.
     *
     * @param linkId       The external link ID of the account to load.
     * @param source  Identifies which account configuration to load.
     * @param listener     Notified on success or failure.
     */
    @JvmStatic
    fun loadAccount(linkId: String, source: FlowsheetReadingExternalSource, listener: ExternalAccountListener? = null) {
        // No sense in loading the account if it is already loaded
        if (ExternalAccountCache.getAccountForSource(source) != null) {
            // A cache hit calls onLoaded with no network call. To force a refresh, remove the
            // cached entry first.
            listener?.onLoaded()
            return
        }

        val authSession = ContextProvider.getInstance()
        val session = PersonProvider.Companion
        // Without a patient context the listener is told of the failure, whereas linkDevice and
        // unlinkDeviceById return silently.
        val authToken = authSession.getPatientContext(WebServer.currentServer, session.getCurrentUser(), session.getCurrentPatient()) ?: run {
            listener?.onFailure(null)
            return
        }

        val api = ExternalAccountApiProvider.getApi()
        val deviceId = AppPreferences.id()
        val sourceString = source.getString()

        api.getExternalAccountInfo(authToken, deviceId, linkId, sourceString)
            .setCompleteListener { response -> FlowsheetReadingsSyncer.onLoadSuccess(listener, source, response) }
            .setErrorListener { error -> FlowsheetReadingsSyncer.onLoadFailure(listener, error) }
            .run()
    }

    private fun postReadings(serverUrl: String, linkId: String, readingType: Int, readings: List<Any>, deviceID: String?, isManualSync: Boolean, devicePlatform: FlowsheetReadingExternalSource, listener: FlowsheetReadingsSyncListener) {
        // The server URL is expected to end with a separator, because the path is appended
        // directly.
        val requestUrl = "${serverUrl}_2014/Flowsheets/AddExternalReadings"
        val webService = WebService<ExternalAccountResponse>(false)
        webService.setRequestUrl(requestUrl)
        webService.setUserAgent(UserAgentProvider.getInstance().buildUserAgent())
        webService.addParameter("ExternalLinkID", linkId)
        webService.addParameter("Readings", readings)
        webService.addParameter("DevicePlatform", devicePlatform.getString())
        webService.addParameter("IsManualSync", isManualSync)
        deviceID?.let {
            webService.addParameter("DeviceID", it)
        }
        webService.setUserAgent(UserAgentProvider.getInstance().buildUserAgent())
        webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON))
        webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ExternalAccountResponse::class.java))
        val iApplicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java) as IApplicationComponentAPI
        webService.addHeader("X-Epic-Locale", iApplicationComponentAPI.getCurrentLocale().getLocaleCode())
        // The header always uses this phone's id, even when a different DeviceID parameter is
        // passed.
        webService.addHeader("X-Epic-DeviceID", AppPreferences.id())

        webService.setCompleteListener { response -> FlowsheetReadingsSyncer.onSyncResponse(readingType, listener, response) }
            .setErrorListener { error -> FlowsheetReadingsSyncer.onSyncFailure(readingType, listener, error) }
            .run()
    }

    /**
     * Posts each non-empty group of [readingsMap] in its own request via [postReadings].
     */
    fun syncReadingsInBatches(
        serverUrl: String,
        linkId: String,
        readingsMap: Map<Int, List<Any>>,
        deviceID: String?,
        isManualSync: Boolean,
        source: FlowsheetReadingExternalSource,
        listener: FlowsheetReadingsSyncListener) {
        // The counter is reset for each call. It assumes no earlier sync is still in flight,
        // because both runs share the counter and the results map.
        pendingBatches.set(readingsMap.keys.size)

        for (entry in readingsMap) {
            val readingType = entry.key
            val group = entry.value
            if (group == null || group.isEmpty()) {
                notifyListener(listener)
                continue
            }

            // The source is sent as DevicePlatform, and deviceID is included only when non-null.
            postReadings(serverUrl, linkId, readingType, group, deviceID, isManualSync, source, listener)
        }
    }
}
