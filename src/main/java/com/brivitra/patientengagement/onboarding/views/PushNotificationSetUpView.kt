/*
 * Runs one onboarding step that asks the user to allow push notifications. The screen is built in
 * Compose from the intent's progress steps. Continue asks for the notification permission on API
 * 33 and later, or completes at once on older versions. Either way, completion goes through
 * onPermissionResult, which tells the MyChartRef component, sends a broadcast, sets a result and
 * closes the activity.
 */
package com.brivitra.patientengagement.onboarding.views

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.brivitra.patientengagement.core.compat.getListExtraCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.permissions.PermissionUtil
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.R
import com.brivitra.patientengagement.onboarding.util.NotificationPromptTracker

class PushNotificationSetUpView : CoreActivity() {
    private val organization: IPEOrganization? = ContextProvider.getInstance().getOrganizationContext()?.getOrganization()
    /**
     * Stays null until onCreate reads the intent extra, and stays null if the extra is absent; the
     * composable then shows a single-step progress list.
     */
    private var progressSteps: List<IOnboardingComponentAPI.OnboardingStep>? = null
    private val myChartRefApi: IMyChartRefComponentAPI? =
        ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
    
    /**
     * Registered as a property initializer so it exists before the activity starts, which the
     * Activity Result API requires. The callback passes the granted map straight to
     * onPermissionResult.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        onPermissionResult(permissions)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        progressSteps = intent.getListExtraCompat(
            "IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS",
            Any::class.java
        ) as List<IOnboardingComponentAPI.OnboardingStep>?

        setContent {
            Surface(modifier = Modifier.fillMaxSize()) {
                PushNotificationSetUpComposeView()
            }
        }
    }
    
    @Composable
    private fun PushNotificationSetUpComposeView() {
        val context = LocalContext.current

        // Continue leads to onEnableClicked. Cancel only finishes, so the caller gets the
        // activity's default result rather than 10000.
        OnboardingWorkflowStepView(
            IOnboardingComponentAPI.OnboardingDetails(
                currentStep = IOnboardingComponentAPI.OnboardingStep.SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP,
                onboardingSteps = progressSteps ?: listOf(
                    IOnboardingComponentAPI.OnboardingStep.SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP
                ),
                headerTitle = context.getString(R.string.wp_onboarding_notifications),
                headerImage = R.drawable.phone_with_bell,
                bodyCaption = context.getString(R.string.wp_onboarding_notifications_title),
                bodyContent = context.getString(R.string.wp_onboarding_notifications_content),
                positiveButtonText = context.getString(R.string.wp_core_generic_continue),
                positiveButtonAction = { onEnableClicked(context) },
                cancelButtonAction = { finish() },
                showProgressIndicator = true
            )
        )
    }
    
    private fun onEnableClicked(context: Context) {
        // Below API 33 no runtime notification permission exists, so the step completes at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermission(context)
        } else {
            onPermissionResult(emptyMap())
        }
    }
    
    private fun requestNotificationPermission(context: Context) {
        // The tracker is told a prompt is starting before the system dialog opens;
        // onPermissionResult later calls onAppResumed to close that pair.
        NotificationPromptTracker.beginNotificationPrompt(context)
        PermissionUtil.requestPermissions(this, PermissionGroup.NOTIFICATION, permissionLauncher)
    }
    
    /**
     * The map is never read, so a denied, granted or empty map (below API 33) all finish the step
     * the same way.
     */
    private fun onPermissionResult(permissions: Map<String, Boolean>) {
        NotificationPromptTracker.onAppResumed(this)
        // If no MyChartRef component was registered, the safe call skips this notice, but the
        // broadcast and result still happen.
        myChartRefApi?.onPushNotificationSetUpComplete()

        val broadcastIntent = Intent("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_PUSH_NOTIFICATION_SETUP_COMPLETE")
        BroadcastManager.sendBroadcast(this, broadcastIntent)

        // Code 10000 comes back with the launching intent, so the caller can tell a finished setup
        // from a cancel.
        setResult(10000, intent)
        finish()
    }
}
