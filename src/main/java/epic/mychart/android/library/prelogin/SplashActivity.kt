/*
 * Shows a splash screen, then waits a limited time for an optional launch intent from
 * awaitLaunchIntent. If one arrives, the incoming deep link is kept in the companion's
 * pendingDeepLink and that intent is started for a result; on RESULT_OK, or when nothing arrives
 * in time, launchApplication runs. launchApplication marks startup complete and tries the pending
 * deep link: prelogin features go to PreloginDeeplinkManager, and other links get extra options
 * and are executed by DeepLinkManager, with dispatchDeepLinkResult turning the outcome into an
 * alert, a wait for data, or a normal launch. If no link handles startup, the login or
 * self-submitted screen starts when this activity is the task root, and the splash finishes.
 */
package epic.mychart.android.library.prelogin

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.utilities.broadcast.getActionSafely

import epic.mychart.android.library.R
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.deeplink.AlertProvider
import epic.mychart.android.library.dialogs.DialogFactory
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataSyncScheduler
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.DeepLinkRequest

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Displays a splash screen on startup and launches the appropriate next activity.
 *
 */
class SplashActivity : CoreActivity() {
    /**
     * Registered as a field so it exists before the activity starts. Only RESULT_OK continues
     * startup; other result codes do nothing here. Passing false lets the stored deep link still
     * be tried.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            launchApplication(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wp_splash)
        supportActionBar?.hide()
        enableEdgeToEdge()
        HealthDataSyncScheduler(this).syncHealthConnectData(this)
    }

    /**
     * Checks for a launch intent, if any. If there is none, the application is launched.
     */
    override fun onResume() {
        super.onResume()
        // onResume runs on every return to the foreground, so the wait and launch can run more
        // than once. A timeout and a null from awaitLaunchIntent both give null, and both lead
        // straight to launchApplication.
        lifecycleScope.launch {
            // cancel the following coroutine if it takes too long
            val intent = withTimeoutOrNull(startupDelayMillis()) {
                awaitLaunchIntent(this@SplashActivity)
            }
            if (intent != null) {
                // The link is stored before the other activity starts, in static companion state,
                // so it outlives this instance while that activity runs. It is only overwritten
                // when the current intent carries data.
                storePendingDeepLink()
                resultLauncher.launch(intent)
            } else {
                launchApplication(false)
            }
        }
    }

    /**
     * Returns true when the link fully took over startup, which makes launchApplication return
     * early. The action is read from this activity's intent, even when the link came from
     * pendingDeepLink.
     */
    private fun handleDeepLinkIntent(deepLink: DeepLinkRequest): Boolean {
        val action = intent.getActionSafely()
        if (action != Intent.ACTION_VIEW) {
            return false
        }

        if (isSplashDeepLink(deepLink)) {
            return handlePreloginDeeplink(deepLink)
        }

        addDeepLinkOptions(deepLink)

        val deepLinkExecuteResult = DeepLinkManager.executeLink(this, deepLink)

        return dispatchDeepLinkResult(deepLink, deepLinkExecuteResult)
    }

    private fun getDeepLinkFromIntent(): DeepLinkRequest? {
        return intent?.data?.let { DeepLinkRequest(it.toString()) }
    }

    /**
     * Finishes only when the prelogin manager accepted the link; otherwise the caller falls back
     * to the normal launch.
     */
    private fun handlePreloginDeeplink(deepLink: DeepLinkRequest): Boolean {
        if (PreloginDeeplinkManager.handleDeeplink(this, deepLink)) {
            finish()
            return true
        }
        return false
    }

    /**
     * The current intent's data wins over the stored link. The store is cleared in either case, so
     * a stored link is tried at most once.
     */
    private fun consumePendingDeepLink(): DeepLinkRequest? {
        val deepLink = getDeepLinkFromIntent() ?: pendingDeepLink
        pendingDeepLink = null
        return deepLink
    }

    /**
     * Removes the suppression option that addDeepLinkOptions added, so the alert can show.
     * Returning true keeps launchApplication from starting a screen, and closing the dialog
     * finishes the splash.
     */
    private fun showH2GUnsupportedAlert(deepLink: DeepLinkRequest): Boolean {
        // Make sure we show the H2G unsupported alert since it can suppressed when handling the deeplink
        deepLink.options.remove(DeepLinkOption.SuppressH2GUnsupportedAlert)
        DeepLinkManager.showH2GUnsupportedAlert(
            this,
            deepLink,
            object : DialogFactory.DismissCallback {
                override fun onButtonClicked(dialog: DialogInterface, which: Int) {
                    // do nothing
                }

                override fun onDismiss(dialog: DialogInterface) {
                    finish()
                }
            }
        )
        return true
    }

    /**
     * Determine if app should show selfsubmitted home screen or login screen
     */
    private fun createLaunchIntent(): Intent {
        // The !! throws if getLaunchIntent returns null for a self-submitted app.
        return if (MyChartManager.isSelfSubmittedApp() && applicationContext != null) {
            MyChartManager.getLaunchIntent(applicationContext)!!
        } else {
            Intent(this, LoginActivity::class.java)
        }
    }

    private fun storePendingDeepLink() {
        pendingDeepLink = getDeepLinkFromIntent() ?: return
    }

    /**
     * A link carrying an org ID gets ShowAlertForMismatchedOrg and an AlertProvider whose callback
     * finishes this activity. A link without one may get a default org ID from lookup, stored as
     * its OrgId param.
     */
    private fun addDeepLinkOptions(deepLink: DeepLinkRequest) {
        // Don't show the H2G unsupported alert on the splash activity
        deepLink.options.add(DeepLinkOption.SuppressH2GUnsupportedAlert)

        deepLink.options.add(DeepLinkOption.ExternalDeepLink)

        deepLink.options.add(DeepLinkOption.AwaitSecurity)

        val applicationComponentApi = getApplicationComponentAPI()
        if (applicationComponentApi?.supportsPersonContextSwitching() == true) {
            deepLink.options.add(DeepLinkOption.SwitchPersonContext)
        }

        val orgId = deepLink.getOrgId()
        if (orgId != null) {
            deepLink.options.add(DeepLinkOption.ShowAlertForMismatchedOrg)
            deepLink.params[DeepLinkParam.AlertProvider] = AlertProvider(orgId) {
                finish()
            }
        } else {
            getOrgIdForDeepLink(this, deepLink)?.let {
                deepLink.params[DeepLinkParam.OrgId] = it
            }
        }
    }

    /**
     * true means a deep link already drove startup, so the pending-link steps are skipped and only
     * the final screen launch and finish remain.
     */
    private fun launchApplication(ignoredDeepLink: Boolean) {
        MyChartManager.markStartupComplete()
        // Intents built by createStartupIntent only need the startup step, so the activity
        // finishes without starting any screen.
        if (isStartupWorkflowOnly()) {
            finish()
            return
        }

        if (!ignoredDeepLink) {
            // try and use pending deepLink if we weren't relaunched after completing a prelogin/deeplink workflow
            val deepLink = consumePendingDeepLink()
            if (deepLink != null) {
                // If the link is not handled, control falls through so DeepLinkManager can still
                // run its own pending link.
                val handled = handleDeepLinkIntent(deepLink)

                if (handled) {
                    return
                }
            }

            // Notify DeepLinkManager that it's fine to execute pending link now
            DeepLinkManager.executePendingDeepLink(this)
        }

        // Only launch the next screen if this activity is the root of its task
        if (isTaskRoot) {
            val intent = createLaunchIntent()
            startActivity(intent)
        }

        finish()
    }

    private fun isStartupWorkflowOnly(): Boolean {
        return intent?.getBooleanExtra(STARTUP_WORKFLOW_ONLY_KEY, false) == true
    }

    /**
     * Returns true when the result has been acted on and false when the caller should continue its
     * normal launch. For a mismatched organization it returns true with no further action here,
     * and for ExecuteSuccess it calls launchApplication(true). Any result not listed returns
     * false.
     */
    fun dispatchDeepLinkResult(
        deepLink: DeepLinkRequest,
        deepLinkExecuteResult: WPAPIDeepLinkExecuteResult
    ): Boolean {
        return when (deepLinkExecuteResult) {
            WPAPIDeepLinkExecuteResult.ExecuteFailedH2GUnsupported -> showH2GUnsupportedAlert(deepLink)

            WPAPIDeepLinkExecuteResult.ExecuteFailedMismatchedOrganization -> true

            WPAPIDeepLinkExecuteResult.ExecuteSuccess -> {
                launchApplication(true)
                true
            }

            WPAPIDeepLinkExecuteResult.ExecutePendingRetrievingData -> {
                // The final result is awaited asynchronously, so this branch returns true at once.
                // A missing scope, a null result or a final result that is not dispatched all end
                // in launchApplication(true).
                lifecycleScope.launch {
                    val coroutineScope = DeepLinkManager.getCoroutineScope()
                    if (coroutineScope == null) {
                        launchApplication(true)
                        return@launch
                    }

                    val finalResult = coroutineScope.await()
                    if (finalResult != null) {
                        // Recursion is allowed because the final result may again be any case,
                        // including another pending one.
                        val dispatched = dispatchDeepLinkResult(deepLink, finalResult)
                        if (!dispatched) {
                            launchApplication(true)
                        }
                    } else {
                        launchApplication(true)
                    }
                }
                true
            }

            else -> false
        }
    }

    companion object {
        private const val STARTUP_WORKFLOW_ONLY_KEY = "SplashActivity#StartupWorkflowOnlyKey"

        /**
         * Static, so a link stored before the activity-for-result launch is still there when a new
         * instance handles the result.
         */
        private var pendingDeepLink: DeepLinkRequest? = null
        /**
         * Links for these features go to the prelogin handler instead of DeepLinkManager. They are
         * matched case-insensitively in isSplashDeepLink.
         */
        private val deepLinkFeatures: List<String> = listOf(
            DeepLinkFeatureIdentifier.ORG_SELECT.featureString,
            DeepLinkFeatureIdentifier.TOKEN_LOGIN.featureString
        )

        @JvmStatic
        fun createStartupIntent(context: Context): Intent {
            return Intent(context, SplashActivity::class.java).apply {
                putExtra(STARTUP_WORKFLOW_ONLY_KEY, true)
            }
        }

        /**
         * Performs a search for an appropriate org ID to use for a given deep link. The search only occurs if the deep
         * link does not already have an org ID.
         *
         * @param context a context
         * @param deepLink the deep link
         * @return the org ID, or null if the deep link already has one or no other appropriate org ID is found
         */
        private fun getOrgIdForDeepLink(context: Context, deepLink: DeepLinkRequest): String? {
            // The checks run in order: an existing org ID, then skipOrgLookup, then whether lookup
            // is available and not suppressed. Only when all pass is the default org ID requested,
            // and that request may itself return null.
            if (deepLink.getOrgId() != null) {
                return null
            }
            if (deepLink.skipOrgLookup) {
                return null
            }
            if (getApplicationComponentAPI()?.isOrgLookupAvailable() == true) {
                if (getApplicationComponentAPI()?.isOrgLookupSuppressed() == true) {
                    return null
                }
                return getApplicationComponentAPI()?.getDefaultOrgId(context)
            }
            return null
        }

        private fun isSplashDeepLink(deepLink: DeepLinkRequest): Boolean {
            // A null feature never matches, because String.equals returns false for a null
            // argument.
            return deepLinkFeatures.any { it.equals(deepLink.feature, true) }
        }
    }

}
