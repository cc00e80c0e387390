package epic.mychart.android.library.pushnotifications

import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import androidx.fragment.app.FragmentManager
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.pushnotifications.IEnableDetailedPushCallback
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.guard
import com.google.firebase.messaging.RemoteMessage
import epic.mychart.android.library.accountsettings.Device
import epic.mychart.android.library.accountsettings.PushNotificationRegistrationHelper
import epic.mychart.android.library.customobjects.CustomObjectError
import epic.mychart.android.library.utilities.AppPreferences
import epic.mychart.android.library.utilities.NotificationUtil
import epic.mychart.android.library.utilities.SecureKeyHelper
import org.json.JSONObject

/**
 * Handler class used to do actions related to the detailed push notification feature.
 */
internal object DetailedPushManager {

    /**
     * Checks if detailed push notifications should be available for the organization and patient
     * specified by [userContext].
     */
    @JvmStatic
    fun isDetailedPushAvailable(userContext: UserContext?): Boolean {
        val org = userContext?.organization
        val user = userContext?.user
        // guard returns non-null when its condition is false, so this returns false whenever the
        // context, its organization or its user is missing. A user is required here even though
        // only the organization's feature flag decides the result.
        if (guard(org != null && user != null) != null) {
            return false
        }
        // The non-null assertion cannot throw because the guard above has already returned for a
        // null organization.
        return org!!.isFeatureAvailable(SupportedFeature.DETAILED_PUSH_NOTIFICATIONS)
    }

    /**
     * Shows a prompt to enable detailed push notifications. If the user presses the positive
     * button, runs [callback].
     *
     * @param context `Context` for finding resources and showing the dialog.
     * @param fragmentManager `FragmentManager` used to attach the dialog fragment to the correct
     * fragment or activity.
     * @param userContext The `UserContext` whose organization theme is used for the prompt.
     * @param callback Function invoked if the positive button of the prompt is pressed.
     */
    @JvmStatic
    fun showEnablePrompt(
        context: Context,
        fragmentManager: FragmentManager,
        userContext: UserContext,
        callback: () -> Unit
    ) {
        val title = context.getString(
            R.string.wp_account_settings_detailed_push_notifications_prompt_title
        )
        val message =
            context.getString(R.string.wp_account_settings_detailed_push_notifications_prompt_message)
        val positiveText = context.getString(
            R.string.wp_account_settings_detailed_push_notifications_prompt_positive_action
        )
        val onPositiveHandler = DialogInterface.OnClickListener { _, _ -> callback() }

        val fragment = AlertUtil.makeAlert(
            context,
            userContext.organization?.theme,
            title,
            message,
            true
        ).also {
            it.setPositiveButton(positiveText, onPositiveHandler)
        }
        val negativeText = context.getString(
            R.string.wp_account_settings_detailed_push_notifications_prompt_decline_action
        )
        fragment.setNegativeButton(negativeText) { _, _ -> fragment.dismiss() }

        fragment.show(fragmentManager, null)
    }

    /**
     * Saves the device's detailed push notification status to the server to enable or disable
     * detailed push notifications.
     *
     * @param context `Context` used to refresh the UI, if provided. Null specifies to avoid
     * refreshing the UI after the call succeeds.
     * @param userContext The organization and patient for whom detailed push notifications should
     * be enabled or disabled. Null causes the call to fail.
     * @param enable `true` to enable detailed push notifications or `false` to disable them.
     * @param callback Callback to invoke when detailed push enablement succeeds or fails.
     */
    @JvmStatic
    fun setDetailedPushEnabled(
        context: Context?,
        userContext: UserContext?,
        enable: Boolean,
        callback: IEnableDetailedPushCallback?
    ) {
        val org = userContext?.organization
        val isDetailedPushAvailable = org != null &&
            org.isFeatureAvailable(SupportedFeature.DETAILED_PUSH_NOTIFICATIONS)
        // This checks only the organization, unlike isDetailedPushAvailable, so a context with an
        // organization but no user can still proceed.
        if (guard(isDetailedPushAvailable) != null) {
            callback?.onFailure()
            return
        }

        val device = AppPreferences.getDevice()

        // Create the server encryption key.
        val isEncryptionSuccessful = if (enable) {
            try {
                SecureKeyHelper.createKey("MyChart_ServerEncryptedKey")
                true
            } catch (_: Exception) {
                false
            }
        } else {
            true
        }
        // If key creation fails, the device status is left unchanged and no save is attempted, so
        // the server never records ON without a key on the device.
        if (!isEncryptionSuccessful) {
            callback?.onFailure()
            return
        }

        // The status is written on the locally held device before the save completes. A failed
        // save does not revert it.
        device.detailedPnStatus = if (enable) {
            Device.DetailedPnStatus.ON
        } else {
            Device.DetailedPnStatus.OFF
        }
        PushNotificationRegistrationHelper.saveDevice(
            device,
            true,
            object : PushNotificationRegistrationHelper.DeviceSaveCallback {
                override fun onSaveSucceeded() {
                    // A null context skips the home page refresh, but the caller is still told
                    // about success.
                    context?.let {
                        val kRefreshUi = ComponentAPIProvider.getInstance().getComponentAPI(
                            ComponentAPIKey.HomePage,
                            IHomePageComponentAPI::class.java
                        )
                        // The home page component may not be registered. In that case there is no
                        // refresh, and success is still reported.
                        kRefreshUi?.refreshHomePage(it)
                    }

                    callback?.onSuccess()
                }

                /**
                 * Invoked when a server error is received.
                 */
                override fun onError(ci: CustomObjectError) {
                    callback?.onFailure()
                }

                /**
                 * Invoked when the API call fails.
                 */
                override fun onSaveFailed() {
                    callback?.onFailure()
                }
            }
        )
    }

    /**
     * Sends a notification indicating that detailed push notifications could not be enabled for
     * an organization. Does not notify if the deep link component is unavailable.
     */
    @JvmStatic
    fun notifyFailureOneOrg(context: Context, orgId: String) {
        val title = context.getString(
            R.string.wp_detailed_push_notification_failed_notification_title
        )
        val message =
            context.getString(R.string.wp_detailed_push_notification_failed_notification_body_one_org)
        postNotification(context, orgId, title, message)
    }

    /**
     * Sends a notification indicating that detailed push notifications could not be enabled for
     * all organizations.
     */
    @JvmStatic
    fun notifyFailureAllOrgs(context: Context, orgId: String) {
        val title = context.getString(
            R.string.wp_detailed_push_notification_failed_notification_title
        )
        val message =
            context.getString(R.string.wp_detailed_push_notification_failed_notification_body_all_orgs)
        postNotification(context, orgId, title, message)
    }

    private fun postNotification(context: Context, orgId: String, title: String, message: String) {
        // Without the deep link component there is no URL to open, so nothing is posted and the
        // caller is not told.
        val component = ComponentAPIProvider.getInstance().getComponentAPI(
            ComponentAPIKey.DeepLinkManager,
            IDeepLinkComponentAPI::class.java
        )
            ?: return

        val remoteMessage = createRemoteMessage(
            orgId,
            component.createDeepLink(
                DeepLinkFeatureIdentifier.ACCOUNT_SETTINGS,
                hashMapOf()
            ).url
        )
        val channelId = NotificationUtil.ensureGeneralChannel(context)
        // Both failure notifications use the fixed id 50010, so a later one replaces an earlier
        // one instead of stacking. FLAG_ONE_SHOT lets the tap intent be used only once.
        NotificationUtil.showRemoteMessageNotification(
            context,
            channelId,
            50010,
            PendingIntent.FLAG_ONE_SHOT,
            title,
            message,
            remoteMessage
        )
    }

    /**
     * Builds a remote message whose payload opens [deeplink] for the organization [orgId].
     */
    private fun createRemoteMessage(orgId: String, deeplink: String?): RemoteMessage {
        val payload = JSONObject()
        // The customer id is built as "1-1-" followed by the org id. For orgId "123" this gives
        // "1-1-123".
        payload.put("customerID", "1-1-$orgId")
        payload.put("notificationID", 1)
        payload.put("deeplink", deeplink)
        // The message is built locally and never sent. It only carries the payload to the
        // notification helper, so the target passed to the builder is not used for delivery.
        return RemoteMessage.Builder("placeholder")
            .setData(mapOf("payload" to payload.toString()))
            .build()
    }
}
