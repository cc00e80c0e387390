/*
 * Hosts a track-my-health web page and ties it to linking and syncing external health-data
 * accounts. onCreate registers a device-platform broadcast receiver and sets up the sync
 * scheduler, the Health Connect permission launcher and the current source. refreshLinkedAccounts
 * starts account loads, and their listeners set two flags. startSyncIfLinked acts only once both
 * flags are true. It then either opens Health Connect onboarding or goes on to promptReconnect,
 * which can reload the page or open health links.
 */
package epic.mychart.android.library.trackmyhealth.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.PermissionController
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.utilities.WebUtil
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.utilities.broadcast.getBroadcastName
import epic.mychart.android.library.customobjects.CustomObjectError
import epic.mychart.android.library.dialogs.DialogFactory
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataSyncScheduler
import epic.mychart.android.library.externalaccounts.shared.healthlinks.HealthLinksActivity
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountListener
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountCache
import epic.mychart.android.library.externalaccounts.shared.supportclasses.FlowsheetReadingsSyncer
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetHelper
import epic.mychart.android.library.trackmyhealth.supportclasses.TrackMyHealthWebViewManager
import epic.mychart.android.library.utilities.Preferences

internal class TrackMyHealthWebViewFragment : MyChartWebViewFragment() {

    /**
     * These three lateinit fields are set only inside onCreate's context?.let, so reading them
     * when that block did not run throws UninitializedPropertyAccessException.
     */
    private lateinit var launcher: ActivityResultLauncher<Set<String>>
    private lateinit var jobScheduler: HealthDataSyncScheduler
    private lateinit var source: FlowsheetReadingExternalSource

    /**
     * Set from the cache in onCreate or by linkStatusListener, and refreshLinkedAccounts skips all
     * loading once it is true.
     */
    private var isAccountLinked: Boolean = false
    /**
     * Consumed by onPageFinished so the broadcast-driven reload leaves no back history holding the
     * old devicePlatform value.
     */
    private var shouldClearHistory: Boolean = false
    /**
     * Reset to false only while a Health Connect account load is pending for a Google Fit source,
     * which holds startSyncIfLinked back until that load reports.
     */
    private var isLinkReady = true // if no HC to check, set to true so we don't wait to start

    private val devicePlatformUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            webView?.let { view ->
                view.url?.let {
                    // Without the extra, the current source's value is used, so the page is
                    // reloaded with the fragment's own platform.
                    val devicePlatform = intent?.getStringExtra("devicePlatform") ?: source.value.toString()
                    // When updateQueryParameter yields null, neither the history flag nor a reload
                    // happens.
                    WebUtil.updateQueryParameter(it,"devicePlatform", devicePlatform)?.let { webUrl ->
                        shouldClearHistory = true
                        webView?.loadUrl(webUrl)
                    }
                }
            }
        }
    }

    private val linkStatusListener = object : ExternalAccountListener {
        override fun onLoaded() {
            // Sync still waits for isLinkReady, so with Google Fit it starts only after both loads
            // have reported.
            isAccountLinked = true
            startSyncIfLinked()
        }

        override fun onFailure(error: CustomObjectError?) {}
    }

    private val healthConnectLinkListener = object : ExternalAccountListener {
        override fun onLoaded() {
            isLinkReady = true
            startSyncIfLinked()
        }

        // Failure counts as ready, so a failed Health Connect load never leaves the sync waiting.
        override fun onFailure(error: CustomObjectError?) {
            // Treat a failed Health Connect load as ready
            onLoaded()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let {
            // Paired with the unregister in onDestroy so the receiver lives exactly as long as the
            // fragment.
            BroadcastManager.register(it, devicePlatformUpdateReceiver, getBroadcastName("UPDATE_DEVICE_PLATFORM"))

            jobScheduler = HealthDataSyncScheduler(it)
            // Done in onCreate because AndroidX requires result registration no later than the
            // fragment's creation. Permission results go to the scheduler's callback.
            launcher = registerForActivityResult(
                PermissionController.createRequestPermissionResultContract(),
                jobScheduler.permissionResultCallback
                )

            source = HealthConnectUtils.getExternalSource(it, jobScheduler)
            // A cached account marks the source linked at once, which makes refreshLinkedAccounts
            // return early.
            isAccountLinked = ExternalAccountCache.getAccountForSource(source) != null
        }

    }

    override fun onDestroy() {
        context?.let {
            BroadcastManager.unregister(it, devicePlatformUpdateReceiver)
        }
        super.onDestroy()
    }

    private fun startSyncIfLinked() {
        // Called from both listeners, so it runs twice at most, and only the call that finds both
        // flags true proceeds.
        if (isAccountLinked && isLinkReady) {
            ExternalAccountCache.getAccountForSource(source)?.let { account ->
                jobScheduler.removeLinkedDevice(requireContext(), account)

                jobScheduler.checkNewPermissions(account, this, launcher)

                // Account linking not allowed, so don't trigger a sync
                if (!account.isAllowExternalAccountLinking) return

                // Google Fit that is already syncing or linked is sent to Health Connect
                // onboarding when a Health Connect account allows linking and onboarding is still
                // due. The return skips the reconnect prompt in that case.
                if (account.externalSource == FlowsheetReadingExternalSource.GOOGLE_FIT &&
                    (jobScheduler.isSyncForCurrentUser || jobScheduler.isLinkedForSource(source))) {

                    // Check to see if user needs to back out to HC onboarding if switching from GF -> HC
                    ExternalAccountCache.getAccountForSource(FlowsheetReadingExternalSource.HEALTH_CONNECT)?.let { hcAccount ->
                        if (hcAccount.isAllowExternalAccountLinking && HealthConnectUtils.shouldShowOnboarding(requireContext())) {
                            val deepLink = DeepLinkManager.createDeepLink("epichttp://", DeepLinkFeatureIdentifier.HEALTH_CONNECT_ONBOARDING, null)
                            getWebViewManager()?.openDeepLink(this, deepLink, getWebArgs())
                            return
                        }
                    }
                }

                // promptReconnect shows nothing unless the scheduler reports this source as
                // linked.
                promptReconnect()
            }
        }
    }

    private fun promptReconnect() {
        // Positive clears the stored linked-user key and reloads the page. Negative opens health
        // links in the disconnect workflow.
        if (jobScheduler.isLinkedForSource(source)) {
            // The source is linked on the job scheduler, so prompt reconnection now.
            val dialogCallback = object : DialogFactory.DialogCallback {
                override fun onPositiveClick(dialog: DialogInterface, which: Int) {
                    // Clear the stored preference for this source
                    Preferences.remove(FlowsheetHelper.getLinkedUserKey(source))
                    getCurrentWebView()?.reload()
                }

                override fun onNegativeClick(dialog: DialogInterface, which: Int) {
                    openHealthLinks(HealthLinksActivity.SourceWorkflow.JOB_SCHEDULER_DISCONNECT)
                }

                override fun onDismiss(dialog: DialogInterface) {}
            }

            FlowsheetHelper.showDisconnectDialog(context, source, dialogCallback)
        }
    }

    /**
     * Opens native health links activity
     */
    private fun openHealthLinks(sourceWorkflow: HealthLinksActivity.SourceWorkflow) {
        // The workflow value travels as a deep-link parameter, so the health links screen can tell
        // which flow opened it.
        val deepLink = DeepLinkManager.createDeepLink("epichttp://",
            DeepLinkFeatureIdentifier.HEALTH_LINKS,
            hashMapOf(Pair("sourceWorkflow", sourceWorkflow.value)))

        getWebViewManager()?.let {
            it.openDeepLink(this, deepLink, getWebArgs())
        }
    }

    /**
     * Loads the linked accounts to check if they need to be reconnected
     */
    fun refreshLinkedAccounts() {
        // Once an account is known, nothing is reloaded, so a later call cannot reset isLinkReady.
        if (isAccountLinked) return
        val linkId = jobScheduler.getLinkedId()

        // Load the account for the current source
        FlowsheetReadingsSyncer.loadAccount(linkId, source, linkStatusListener)

        // Syncing Google Fit also requires an account to be available on Health Connect
        if (source == FlowsheetReadingExternalSource.GOOGLE_FIT && HealthConnectUtils.isHealthConnectEnabled(context)) {
            // Reset [isLinkReady] since HC still needs to load an account.
            isLinkReady = false
            // healthConnectLinkListener sets isLinkReady back to true on success or failure.
            FlowsheetReadingsSyncer.loadAccount("", FlowsheetReadingExternalSource.HEALTH_CONNECT, healthConnectLinkListener)
        }

        // This load passes a null listener, so its outcome never changes the sync flags.
        if (BaseFeatureType.BLUETOOTH_DEVICE_CONNECTION.isFeatureEnabled) {
            val externalLoginLinkId =  LinkedOrganizationStorage.getMapForCurrentOrgAndPatient()?.getLinkId() ?: ""
            FlowsheetReadingsSyncer.loadAccount(externalLoginLinkId, FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY, null)
        }
    }

    override fun onPageFinished(url: String?) {
        super.onPageFinished(url)
        // The flag is cleared after one use, so only the page loaded by the broadcast receiver
        // drops its history.
        if (shouldClearHistory) {
            getCurrentWebView()?.clearHistory()
            shouldClearHistory = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // On RESULT_OK the source switches to Health Connect and health links opens in the
        // onboarding workflow. Any other result code falls back to the reconnect prompt for the
        // current source.
        if (requestCode == 9791) {
            if (resultCode == Activity.RESULT_OK) {
                source = FlowsheetReadingExternalSource.HEALTH_CONNECT
                openHealthLinks(HealthLinksActivity.SourceWorkflow.HEALTH_CONNECT_ONBOARDING)
                return
            }

            promptReconnect()
        }
    }

    companion object {
        /**
         * Create a new fragment with the given arguments
         */
        @JvmStatic
        fun newInstance(args: MyChartWebArgs?, url: String?, buttonStyle: MyChartWebViewFragment.ButtonStyle, isTokenInUrlAllowed: Boolean, useNewTokenUpdate: Boolean): TrackMyHealthWebViewFragment {
            val fragment = TrackMyHealthWebViewFragment()
            val bundle = Bundle()

            // The web args go under the key string MyChartWebViewFragment reads, alongside the
            // common arguments added by putFragmentArgs.
            bundle.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", args)
            val manager = TrackMyHealthWebViewManager()
            MyChartWebViewFragment.putFragmentArgs(bundle, manager, url, buttonStyle, isTokenInUrlAllowed, useNewTokenUpdate)

            fragment.arguments = bundle
            // The same manager instance is stored in the arguments and set directly on the
            // fragment, so both refer to one object.
            fragment.webViewManager = manager

            return fragment
        }
    }
}
