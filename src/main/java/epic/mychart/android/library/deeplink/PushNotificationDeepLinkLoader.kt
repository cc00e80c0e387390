/*
 * Turns push notification payloads into deep-link requests and loads the notification details that
 * decide where each link leads. fromRemoteMessage parses the message's "payload" JSON into a
 * DeepLinkRequest; unless the payload already names a deep link, the request carries a
 * PushNotificationDeepLinkLoader as its DataLoader. load checks the notification id and service
 * availability, then fetchPushDetails either calls the web service or, when link info carries a
 * URL, builds the details locally after a 100 ms delay on the main looper. The loaded details are
 * kept in pushDetails, and applyPushDetails rewrites a deep link from them through buildDeepLink.
 * An optional DetailsCallback is one-shot: it is cleared after its first use.
 */
package epic.mychart.android.library.deeplink

import android.os.Handler
import android.os.Looper
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019
import com.brivitra.patientengagement.authentication.models.GetPushNotificationDetailsResponse
import com.brivitra.patientengagement.authentication.models.PushNotificationDetails
import com.brivitra.patientengagement.core.deeplink.DeepLinkContext
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.deeplink.IDeepLinkLoader
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import com.google.firebase.messaging.RemoteMessage
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.general.DeepLinkRequest
import epic.mychart.android.library.general.PersonProvider
import epic.mychart.android.library.pushnotifications.NotificationActivity
import epic.mychart.android.library.pushnotifications.PushNotificationWebService
import epic.mychart.android.library.utilities.NotificationUtil
import epic.mychart.android.library.utilities.StringMatchUtils
import org.json.JSONObject
import java.io.Serializable

class PushNotificationDeepLinkLoader(
    private val pushNotificationId: String,
    private val linkInfo: PushLinkInfo?,
    @Transient private var callback: DetailsCallback?
) : IDeepLinkLoader, Serializable {
    /**
     * Set only by handleDetailsResponse; it stays null until then, or becomes null when the
     * response carries no details.
     */
    private var pushDetails: PushNotificationDetails? = null

    /**
     * Evaluated once, on first access, so later changes in service availability are not seen by
     * this instance.
     */
    private val pushEnabled by lazy { isFeatureEnabled() }

    override fun load(
        deepLink: IDeepLink,
        callBack: ((Boolean) -> Unit)
    ) {
        // With no id or no service, nothing is fetched; unlike the asynchronous paths below, both
        // the callback (with null details and the original link) and callBack(false) are invoked
        // here.
        if (StringMatchUtils.isNullOrEmpty(pushNotificationId) || !pushEnabled) {
            callback?.onDetailsLoaded(null, deepLink)
            callback = null
            callBack(false)
            return
        }

        // Returns before the result arrives; the outcome reaches the caller only through the two
        // handlers below.
        fetchPushDetails(
            pushNotificationId,
            linkInfo,
            { handleDetailsResponse(deepLink, callBack, it) },
            { handleDetailsFailure(deepLink, callBack, it) })
    }

    /**
     * With a callback set, the details are handed to it and the callback is cleared; only without a
     * callback does the loader report true.
     */
    private fun handleDetailsResponse(
        deepLink: IDeepLink,
        callBack: ((Boolean) -> Unit),
        response: GetPushNotificationDetailsResponse?
    ) {
        this.pushDetails = response?.pushDetails
        callback?.let {
            // The link is rewritten from the details just stored in pushDetails, then wrapped as a
            // DeepLinkRequest.
            val updatedDeepLink = DeepLinkRequest.Companion.fromDeepLink(applyPushDetails(deepLink))
            it.onDetailsLoaded(pushDetails, updatedDeepLink)
            callback = null
            return
        }
        callBack(true)
    }

    /**
     * The exception is not inspected; a set callback gets null details with the unchanged link,
     * otherwise callBack reports false.
     */
    private fun handleDetailsFailure(
        deepLink: IDeepLink,
        callBack: ((Boolean) -> Unit),
        exception: WebServiceFailedException
    ) {
        callback?.let {
            it.onDetailsLoaded(null, deepLink)
            callback = null
            return
        }
        callBack(false)
    }

    /**
     * Until details have loaded, the input link is returned unchanged.
     */
    override fun applyPushDetails(deepLink: IDeepLink): IDeepLink {
        val details = pushDetails ?: return deepLink
        return buildDeepLink(deepLink, details)
    }

    private fun isFeatureEnabled(): Boolean {
        return PersonProvider.Companion.isServiceAvailable(EpicServicesAvailable2019.PushNotificationDeepLink)
    }

    /**
     * Replaces the one-shot callback, which also restores it after deserialization.
     */
    fun setCallback(c: DetailsCallback?) {
        callback = c
    }

    /**
     * Serializable, matching the loader that holds it.
     */
    interface DetailsCallback : Serializable {
        fun onDetailsLoaded(pushDetails: PushNotificationDetails?, deepLink: IDeepLink)
    }

    companion object {
        @JvmStatic
        fun buildDeepLink(deepLink: IDeepLink, pushDetails: PushNotificationDetails): DeepLinkRequest {
            val req = DeepLinkRequest(deepLink.resolveUrl(pushDetails.deepLinkUrl ?: ""))
            val wpr = StringUtils.nullIfEmpty(pushDetails.focusWpr)
            if (wpr != null) {
                req.params[DeepLinkParam.WprId] = wpr
            }
            req.options.remove(DeepLinkOption.RetrieveExtraDataFromServer)
            req.params.remove(DeepLinkParam.DataLoader)
            return req
        }

        /**
         * Returns null when parsing fails: a missing or invalid payload, or no customerID or
         * notificationID, since getString throws for absent keys.
         */
        fun fromRemoteMessage(remoteMessage: RemoteMessage): DeepLinkRequest? {
            try {
                val dataObject = JSONObject(remoteMessage.data["payload"] ?: "")
                val customerId = dataObject.getString("customerID") ?: throw Exception()
                val notificationId = dataObject.getString("notificationID") ?: throw Exception()
                // The org id is resolved from the part of customerID after a dash.
                val orgId = NotificationActivity.resolveOrgId(
                    NotificationUtil.getSuffixAfterDash(customerId)
                )
                // siteID is optional and becomes null when absent.
                val siteId = if (dataObject.has("siteID")) {
                    dataObject.getString("siteID")
                } else null
                val linkInfo: PushLinkInfo? = NotificationUtil.parseDebugConfig(dataObject)

                // The loader is created with no callback; the notification id and any link info
                // travel with the request.
                val params = hashMapOf<DeepLinkParam, Any>(
                    DeepLinkParam.Context to DeepLinkContext.PushNotification(notificationId, siteId),
                    DeepLinkParam.DataLoader to PushNotificationDeepLinkLoader(
                        notificationId,
                        linkInfo,
                        null
                    ),
                    DeepLinkParam.AlertProvider to AlertProvider(orgId),
                    DeepLinkParam.OrgId to orgId
                )
                val options = mutableSetOf(
                    DeepLinkOption.RetrieveExtraDataFromServer,
                    DeepLinkOption.ShowAlertForMismatchedOrg,
                    DeepLinkOption.ExternalDeepLink,
                    DeepLinkOption.AwaitSecurity
                )
                // When the user is not fully authenticated, the request also asks to switch person
                // context.
                if (PersonProvider.Companion.getAuthenticationStatus() != WPAPIAuthenticationStatus.FULLY_AUTHENTICATED) {
                    options.add(DeepLinkOption.SwitchPersonContext)
                }

                // A non-blank deeplink in the payload makes the server lookup unnecessary, so the
                // option and the loader are dropped.
                dataObject.optString("deeplink").takeUnless {
                    it.isNullOrBlank()
                }?.let {
                    options.remove(DeepLinkOption.RetrieveExtraDataFromServer)
                    params.remove(DeepLinkParam.DataLoader)
                }

                return DeepLinkRequest(dataObject.optString("deeplink"), params, options)
            }
            catch (e: Exception) {
                return null
            }
        }

        /**
         * The web service is used when there is no link info or its URL is empty; otherwise the
         * details come from the link info alone.
         */
        fun fetchPushDetails(
            pushNotificationId: String?,
            linkInfo: PushLinkInfo?,
            onSuccess: Function1<GetPushNotificationDetailsResponse, Unit>,
            onFailure: Function1<WebServiceFailedException, Unit>
        ) {
            if (linkInfo == null || StringMatchUtils.isNullOrEmpty(linkInfo.deepLinkUrl)) {
                PushNotificationWebService
                    .getInstance()
                    .getPushNotificationDetails(PersonProvider.Companion.userContext, pushNotificationId)
                    .setCompleteListener { onDetailsReceived(onSuccess, it) }
                    .setErrorListener { onDetailsError(onFailure, it) }
                    .run()
            } else {
                // Resolve from the link info after a short delay
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        // resolvePushDetails takes the failure callback before the success
                        // callback, the reverse of this method's order.
                        resolvePushDetails(linkInfo, onFailure, onSuccess, pushNotificationId)
                    }, 100
                )
            }
        }

        private fun resolvePushDetails(
            linkInfo: PushLinkInfo,
            errCallback: Function1<WebServiceFailedException, Unit>,
            callback: Function1<GetPushNotificationDetailsResponse, Unit>,
            pushNotificationId: String?
        ) {
            if (linkInfo.isServerOnly) {
                // Server-only links are reported as a failure
                val tag = PushNotificationDeepLinkLoader.Companion::class.simpleName
                // The failure carries a generic unknown-error type, tagged with the companion's
                // simple class name.
                val errorType = WebServiceExceptionType.WebUnknownError
                errCallback(WebServiceFailedException(errorType, tag))

            } else {
                // For external push notifications, if we have the deep link info, we can retrieve push details without making a call to a web service
                val wpr = StringUtils.nullIfEmpty(linkInfo.focusWPR) ?: PersonProvider.Companion.getCurrentPerson()?.accountId
                // The WPR is the link info's focus WPR, or the current person's account id when
                // that is empty, and may end up null.
                val details = PushNotificationDetails(pushNotificationId, wpr, linkInfo.deepLinkUrl)
                callback(GetPushNotificationDetailsResponse(details))
            }
        }

        private fun onDetailsReceived(
            callback: Function1<GetPushNotificationDetailsResponse, Unit>,
            response: GetPushNotificationDetailsResponse
        ) {
            callback(response);
        }

        private fun onDetailsError(
            errCallback: Function1<WebServiceFailedException, Unit>,
            errResponse: WebServiceFailedException?
        ) {
            errCallback(errResponse!!);
        }
    }

    /**
     * A non-empty deepLinkUrl makes fetchPushDetails skip the web service; isServerOnly then turns
     * the request into a failure.
     */
    class PushLinkInfo(val deepLinkUrl: String, val focusWPR: String, val isServerOnly: Boolean) : Serializable
}
