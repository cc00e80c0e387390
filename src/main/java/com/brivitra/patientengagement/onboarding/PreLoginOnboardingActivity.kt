/*
 * Runs the pre-login onboarding as a horizontal pager of steps, chosen once by getOnboardingSteps
 * and kept across recreation by rememberSaveable. Composing the pager assigns the shared lateinit
 * fields pages, pagerState, coroutineScope and pagerContext, so composition must run before any
 * button handler. Each step's buttons either ask for a permission, whose result callback marks the
 * step viewed, or mark it viewed directly. Every path ends in advanceOrFinish, which scrolls one
 * page forward or finishes the activity. The hibernation step is the exception: it leaves for
 * system settings and is advanced from onResume when the user comes back.
 */
package com.brivitra.patientengagement.onboarding

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.IntentCompat

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingDetails
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingStep
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.permissions.PermissionUtil
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ControlType
import com.brivitra.patientengagement.onboarding.repository.EulaRepository
import com.brivitra.patientengagement.onboarding.repository.PrivacyPolicyRepository
import com.brivitra.patientengagement.onboarding.service.EulaService
import com.brivitra.patientengagement.onboarding.service.PrivacyPolicyService
import com.brivitra.patientengagement.onboarding.ui.OnboardingWelcomeViewModel
import com.brivitra.patientengagement.onboarding.ui.OnboardingWelcomeNavHost
import com.brivitra.patientengagement.onboarding.util.NotificationPromptTracker
import com.brivitra.patientengagement.onboarding.views.OnboardingWorkflowStepView

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Activity for the pre-login app onboarding with horizontal pager support
 */
class PreLoginOnboardingActivity : CoreActivity() {
    /**
     * Looked up once when the activity is constructed. When it is null, every ?. call on it does
     * nothing, and getOnboardingSteps treats each "viewed" check as not viewed.
     */
    private val myChartRefApi: IMyChartRefComponentAPI? =
        ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)

    /**
     * The pages without WELCOME, passed to every step view as its onboardingSteps. For example,
     * pages [WELCOME, NOTIFICATIONS, LOCATION] gives [NOTIFICATIONS, LOCATION].
     */
    private lateinit var preLoginProgressDots: List<IOnboardingComponentAPI.OnboardingStep>
    /**
     * Ordered steps, where the index is the pager page number. Assigned inside setContent, so
     * reading it before the first composition throws.
     */
    private lateinit var pages: ArrayList<IOnboardingComponentAPI.OnboardingStep>

    /**
     * Assigned on every composition of PreLoginPager. advanceOrFinish and onResume read its
     * currentPage to decide where to go next.
     */
    private lateinit var pagerState: PagerState
    private lateinit var coroutineScope: CoroutineScope
    /**
     * Used only by advanceOrFinish to finish. If this context is not an Activity, the safe cast
     * yields null and nothing finishes.
     */
    private lateinit var pagerContext: Context

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED. The callback receives a map from permission to whether
     * it was granted.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { onNotificationPermissionResult(this, it) }

    /**
     * Same pattern as the notification launcher, with the result routed to
     * onLocationPermissionResult.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { onLocationPermissionResult(this, it) }

    @Composable
    fun PreLoginPager() {
        // Starts at page 0 with no offset. The count lambda reads pages.size each time it is
        // called, rather than a fixed number.
        pagerState = rememberPagerState(
            0,     // initial page
            0f,    // initial page offset fraction
            { pages.size }    // total pages
        )
        pagerContext = LocalContext.current

        coroutineScope = rememberCoroutineScope()
        // The page index maps directly to pages[page], so the order of getOnboardingSteps is the
        // order on screen.
        HorizontalPager(state = pagerState) { page ->
            // Render the onboarding step for this page
            GetPageForPager(pages[page])
        }
    }

    /**
     * Renders a specific onboarding step
     */
    @Composable
    fun GetPageForPager(step: OnboardingStep?) {
        // A null step, or a step with no branch here, renders an empty full-size spacer.
        when (step) {
            OnboardingStep.WELCOME -> {
                // Stays null when the EULA is already accepted, so the welcome workflow is given
                // only the privacy policy to consent to.
                var eulaDocument: OnboardingWelcomeViewModel.DocumentModel? = null
                if (!EulaService.isEulaAccepted()) {
                    val eulaUri = EulaRepository.getUri()
                    eulaDocument = OnboardingWelcomeViewModel.DocumentModel(
                        uri = eulaUri,
                        updateLastConsentInstant = EulaService::recordConsent
                    )
                }
                val privacyPolicyUri = PrivacyPolicyRepository.getUri()
                // Built on every welcome render, whatever the EULA state.
                val privacyPolicyDocument = OnboardingWelcomeViewModel.DocumentModel(
                    uri = privacyPolicyUri,
                    updateLastConsentInstant = PrivacyPolicyService::recordConsent
                )

                val workflow = OnboardingWelcomeViewModel.Workflow.FirstTimeOnboarding(
                    eulaDocument,
                    privacyPolicyDocument
                )

                OnboardingWelcomeNavHost(
                    workflow = workflow,
                    onWorkflowComplete = { onWelcomeContinue() }
                )
            }
            OnboardingStep.NOTIFICATIONS -> {
                NotificationsView()
            }
            OnboardingStep.LOCATION -> {
                LocationView()
            }
            OnboardingStep.APP_HIBERNATION -> {
                AppHibernationView()
            }
            OnboardingStep.ORG_SELECTION -> {
                OrgSelectionView()
            }
            else -> {
                // Blank page for missing or unhandled steps
                Spacer(modifier = Modifier.fillMaxSize())
            }
        }
    }

    private fun onWelcomeContinue() {
        // Moves the other component's page first, then moves this pager.
        getMyChartRefComponentAPI()?.moveToNextPage()

        advanceOrFinish()
    }

    @Composable
    fun NotificationsView() {
        val context = LocalContext.current
        // The Continue button asks for notification permission. The screen itself changes nothing
        // until that request returns.
        val notificationOnboarding = OnboardingDetails(
            currentStep = OnboardingStep.NOTIFICATIONS,
            onboardingSteps = preLoginProgressDots,
            headerTitle = context.getString(R.string.wp_onboarding_notifications),
            headerImage = R.drawable.phone_with_bell,
            bodyCaption = context.getString(R.string.wp_onboarding_notifications_title),
            bodyContent = context.getString(R.string.wp_onboarding_notifications_content),
            positiveButtonText = context.getString(R.string.wp_core_generic_continue),
            showProgressIndicator = true,
            positiveButtonAction = { requestNotificationPermissionIfNeeded(context) }
        )
        OnboardingWorkflowStepView(notificationOnboarding)
    }

    /**
     * The granted map is ignored. The step is marked viewed and the pager advances whether or not
     * the user granted the permission.
     */
    private fun onNotificationPermissionResult(activity: PreLoginOnboardingActivity, it: Map<String, Boolean>) {
        NotificationPromptTracker.onAppResumed(activity)
        myChartRefApi?.setNotificationOnboardingViewed()
        advanceOrFinish()
    }

    private fun requestNotificationPermissionIfNeeded(context: Context) {
        // Below TIRAMISU no runtime notification permission exists, so the step is marked viewed
        // and the pager advances directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The result comes back later through notificationPermissionLauncher, not from this
            // call.
            requestNotificationPermission(context)
        } else {
            myChartRefApi?.setNotificationOnboardingViewed()
            advanceOrFinish()
        }
    }

    /**
     * Advances to the next page, and skip or finish onboarding
     */
    private fun advanceOrFinish() {
        // Looked up on each call. If it is null, the skip check below is false and the org
        // selection page is shown.
        val authenticationAPI =
            ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI::class.java)

        // When the next page is the last one, check if that final step can be skipped
        val hasNextPage = pagerState.currentPage + 1 < pagerState.pageCount
        // Example: pages [WELCOME, NOTIFICATIONS, ORG_SELECTION] on page 1 gives hasNextPage true
        // (2 < 3) and isNextPageLast true (3 >= 3). The activity finishes if authentication says
        // to skip org selection; otherwise it scrolls to page 2. On page 2, hasNextPage is false,
        // so it finishes.
        val isNextPageLast = pagerState.currentPage + 2 >= pagerState.pageCount &&
            pages.lastOrNull() == OnboardingStep.ORG_SELECTION
        if (hasNextPage && !(isNextPageLast && authenticationAPI?.shouldSkipOnboardingOrgSelectionStep(this) == true)) {
            coroutineScope.launch {
                // currentPage is read when the coroutine runs, and the scroll is animated in the
                // composition's scope.
                pagerState.animateScrollToPage(
                    pagerState.currentPage + 1
                )
            }
            // Runs right after the scroll is launched, without waiting for the animation to end.
            NotificationPromptTracker.onAppResumed(this)
        } else {
            // No page left to show, or the final step can be skipped: finish the activity
            (pagerContext as? Activity)?.finish()
        }
    }

    @Composable
    fun LocationView() {
        val context = LocalContext.current
        // May be null, in which case the app name passed into the body string is null.
        val app: IApplicationComponentAPI? = ComponentAPIProvider.getInstance().getComponentAPI(
            ComponentAPIKey.Application,
            IApplicationComponentAPI::class.java
        )
        val locationOnboarding = OnboardingDetails(
            currentStep = OnboardingStep.LOCATION,
            onboardingSteps = preLoginProgressDots,
            headerTitle = context.getString(R.string.wp_onboarding_location),
            headerImage = R.drawable.globe_with_pin,
            bodyCaption = context.getString(R.string.wp_onboarding_location_title),
            bodyContent = context.getString(R.string.wp_onboarding_location_content, app?.getAppName(context)),
            positiveButtonText = context.getString(R.string.wp_core_generic_continue),
            positiveButtonAction = { onLocationContinue(context) },
            showProgressIndicator = true
        )
        OnboardingWorkflowStepView(locationOnboarding)
    }

    /**
     * Handles the onLocationContinue event
     */
    private fun onLocationContinue(context: Context) {
        // Location has no version check here. The request always goes through the permission
        // launcher.
        requestLocationPermission(context)
    }

    private fun onLocationPermissionResult(activity: PreLoginOnboardingActivity, it: Map<String, Boolean>) {
        NotificationPromptTracker.onAppResumed(activity)
        // As with notifications, the step is marked viewed whatever the user chose.
        myChartRefApi?.setLocationOnboardingViewed()
        advanceOrFinish()
    }

    private fun requestLocationPermission(context: Context) {
        // Starts the same tracker used for notifications before the system prompt appears. The
        // matching onAppResumed call runs in the result callback.
        NotificationPromptTracker.beginNotificationPrompt(context)
        PermissionUtil.requestPermissions(
            this,
            PermissionGroup.LOCATION,
            locationPermissionLauncher
        )
    }

    /**
     * Renders the app hibernation content
     */
    @Composable
    fun AppHibernationView() {
        val context = LocalContext.current
        val app = ComponentAPIProvider.getInstance().getComponentAPI(
            ComponentAPIKey.Application,
            IApplicationComponentAPI::class.java
        )

        // Go to Settings marks the step viewed and leaves the app without advancing. Skip marks it
        // viewed and advances at once.
        val appHibernationOnboarding = OnboardingDetails(
            currentStep = OnboardingStep.APP_HIBERNATION,
            onboardingSteps = preLoginProgressDots,
            headerTitle = context.getString(R.string.wp_onboarding_app_hibernation),
            headerImage = R.drawable.phone_bell_with_slash,
            bodyCaption = context.getString(R.string.wp_onboarding_app_hibernation_title, app?.getAppName(context)),
            bodyContent = context.getString(R.string.wp_onboarding_app_hibernation_content, app?.getAppName(context)),
            positiveButtonText = context.getString(R.string.wp_generic_go_to_settings),
            positiveButtonIcon = R.drawable.box_with_outward_arrow,
            positiveButtonControlTypeOverride = ControlType.LINK,
            negativeButtonText = getString(R.string.wp_onboarding_skip_button),
            positiveButtonAction = { openSettingsForHibernation(context) },
            negativeButtonAction = { skipAppHibernation() },
            showProgressIndicator = true
        )
        OnboardingWorkflowStepView(appHibernationOnboarding)
    }

    /**
     * Records the choice and opens the unused app restrictions settings
     */
    private fun openSettingsForHibernation(context: Context) {
        // Marked viewed before leaving the app, so later runs of getOnboardingSteps leave this
        // step out even if the user never returns.
        myChartRefApi?.setAppHibernationOnboardingViewed()

        openUnusedAppRestrictionsSettings(context)
    }

    /**
     * Skips app hibernation
     */
    private fun skipAppHibernation() {
        myChartRefApi?.setAppHibernationOnboardingViewed()
        advanceOrFinish()
    }

    /**
     * Opens the system settings for unused app restrictions
     */
    private fun openUnusedAppRestrictionsSettings(context: Context) {
        var intent = IntentCompat.createManageUnusedAppRestrictionsIntent(context, packageName)
        // A negative request code makes this behave like startActivity: no result is delivered.
        // The pager advances from onResume instead.
        startActivityForResult(intent, -1)
    }

    @Composable
    fun OrgSelectionView() {
        // The strings below are resolved from the activity, not from this context. The context is
        // used only by the two button actions.
        val context: Context = LocalContext.current

        // Render the OrgSelectionView with QR code support
        val orgSelectionOnboarding = OnboardingDetails(
            currentStep = OnboardingStep.ORG_SELECTION,
            onboardingSteps = preLoginProgressDots,
            headerTitle = getString(R.string.wp_onboarding_org_select_title),
            headerImage = R.drawable.wp_globe_hospitalbuilding,
            bodyCaption = getString(R.string.wp_onboarding_org_select_body_caption),
            bodyContent = getString(R.string.wp_onboarding_org_select_body_line_1) + "\n\n" + getString(
                R.string.wp_onboarding_org_select_body_line_2
            ),
            positiveButtonText = getString(R.string.wp_onboarding_org_select_positive_button_text),
            negativeButtonText = getString(R.string.wp_org_selection_scan_qr_code),
            negativeButtonPriority = ButtonPriority.SECONDARY,
            positiveButtonAction = { launchOrgSelection(context) },
            negativeButtonAction = { startQrCodeScan(context) },
            showProgressIndicator = true
        )
        OnboardingWorkflowStepView(orgSelectionOnboarding)
    }

    /**
     * Advances the pager and opens the organization selection screen
     */
    private fun launchOrgSelection(context: Context) {
        // Runs before the org selection screen is opened. When this is the last page, the activity
        // is finished here, yet the intent below is still started.
        advanceOrFinish()

        // Looked up again instead of using the field. When it is null, no screen opens but the
        // pager has already advanced.
        val myChartRefApi: IMyChartRefComponentAPI? =
            ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.MyChartRef,
                IMyChartRefComponentAPI::class.java
            )
        myChartRefApi?.let {
            val intent = it.getOrgSelectionIntent(context)
            startActivity(intent)
        }
    }

    /**
     * Initiate the QR code scanning process
     */
    private fun startQrCodeScan(context: Context) {
        val myChartRefApi: IMyChartRefComponentAPI? =
            ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.MyChartRef,
                IMyChartRefComponentAPI::class.java
            )
        // Only shows the dialog. The pager is not advanced from this path.
        myChartRefApi?.showScanQrCodeDialog(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The saved list is restored rather than rebuilt after recreation, so steps marked
            // viewed during this session stay in the pager.
            pages = rememberSaveable { getOnboardingSteps() }
            // Recomputed on every composition from the restored pages.
            preLoginProgressDots = pages.filterNot { it == OnboardingStep.WELCOME }
            Surface(modifier = Modifier
                .fillMaxSize()
            ) {
                PreLoginPager()
            }
        }
    }

    private fun requestNotificationPermission(context: Context) {
        NotificationPromptTracker.beginNotificationPrompt(context)
        PermissionUtil.requestPermissions(
            this,
            PermissionGroup.NOTIFICATION,
            notificationPermissionLauncher
        )
    }

    /**
     * Steps are added in this fixed order: WELCOME, NOTIFICATIONS, APP_HIBERNATION, LOCATION,
     * ORG_SELECTION. Example: a skipped welcome, notifications already viewed and org selection
     * not hidden give [APP_HIBERNATION, LOCATION, ORG_SELECTION]. The result can be empty.
     */
    private fun getOnboardingSteps(): ArrayList<OnboardingStep> {
        val applicationAPI: IApplicationComponentAPI? = ComponentAPIProvider.getInstance().getComponentAPI(
            ComponentAPIKey.Application,
            IApplicationComponentAPI::class.java
        )
        val steps = ArrayList<OnboardingStep>()

        // The != true checks add a step when the API is null or answers false.
        if (myChartRefApi?.shouldSkipWelcomeOnboarding(this) != true) {
            steps.add(OnboardingStep.WELCOME)
        }
        if (myChartRefApi?.hasUserViewedNotificationsOnboarding() != true) {
            steps.add(OnboardingStep.NOTIFICATIONS)
        }
        if (myChartRefApi?.hasUserViewedAppHibernationOnboarding() != true) {
            steps.add(OnboardingStep.APP_HIBERNATION)
        }
        if (myChartRefApi?.hasUserViewedLocationOnboarding() != true) {
            steps.add(OnboardingStep.LOCATION)
        }
        // Org selection is only added when the application API is available
        if (applicationAPI?.shouldHideOrgSelection(this) == false) {
            steps.add(OnboardingStep.ORG_SELECTION)
        }
        return steps
    }

    /**
     * Runs on every resume, including the return from the unused app restrictions settings.
     */
    override fun onResume() {
        try {
            // When returning to the app on the hibernation step, move on to the next page
            if (pages[pagerState.currentPage] == OnboardingStep.APP_HIBERNATION && getMyChartRefComponentAPI()?.isAppHibernationDisabled(this) == true) {
                // Advance after a short delay
                Handler(Looper.getMainLooper()).postDelayed({
                    advanceOrFinish()
                }, 250)
            }
        }
        catch (_: Exception) { }

        // Called after the check, whether or not an exception was caught.
        super.onResume()
    }
}
