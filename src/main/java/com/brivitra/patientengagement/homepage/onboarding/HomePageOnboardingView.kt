/*
 * Fragment that runs a home-page onboarding flow as a Compose horizontal pager whose page count
 * comes from a step list built in onCreateView. initialize must be called before the view is
 * created, because loading steps and observing the welcome video both need the user context. The
 * welcome step is added only when the stored completion value is empty and the user has a patient;
 * with no steps, onboarding completes at once through the listener. The button callbacks move the
 * pager through a coroutine scope captured during composition, and a forward press on the last
 * page resets the status bar and reports completion. A video URL received through LiveData lets
 * the body link open an embedded video dialog.
 */
package com.brivitra.patientengagement.homepage.onboarding

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.NavigationType
import com.brivitra.patientengagement.core.model.VideoResponse
import com.brivitra.patientengagement.core.model.VideoResponseViewModel
import com.brivitra.patientengagement.core.onboarding.IOnboardingListener
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.ui.EmbeddedVideoFragment
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.homepage.HomePageWindowInsets
import com.brivitra.patientengagement.homepage.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class implements Observer so it can pass itself to LiveData.observe, and onChanged sends
 * each update to handleVideoResponse.
 */
class HomePageOnboardingView : Fragment(), Observer<VideoResponse?> {

    // region Component handle
    private val componentApi: IOnboardingComponentAPI? = ComponentAPIProvider.getInstance().getComponentAPI(
        ComponentAPIKey.Onboarding,
        IOnboardingComponentAPI::class.java,
    ) as IOnboardingComponentAPI?
    // endregion

    // region Child references
    private lateinit var pagerState: PagerState
    /**
     * This is assigned during composition, so the navigation helpers work only after
     * HomePageOnboardingPager has composed; they are reached only from button callbacks, which
     * exist only after it has composed.
     */
    private lateinit var navigatorCoroutineScope: CoroutineScope
    // endregion

    // region Data
    private var userContext: UserContext? = null
    private var listener: IOnboardingListener? = null
    private var componentHost: IComponentHost? = null
    /**
     * This list drives the pager's page count and is filled by loadOnboardingSteps.
     */
    private var steps = ArrayList<IOnboardingComponentAPI.OnboardingStep>()
    /**
     * This stays null until a response carries a non-null URL, and playWelcomeVideo does nothing
     * while it is null or empty.
     */
    private var videoUrl: String? = null
    // endregion

    // region Members
    private val videoKey = "OnboardingVideoWelcomeMobile"
    /**
     * The same string serves as both the preferences file name and the key read inside it.
     */
    private val onboardingCompleteKey = "isOnboardingComplete"
    // endregion

    // region Compose content setup
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The status bar is set to gray before steps load, because loadOnboardingSteps may call
        // completeOnboarding, which resets the colour to transparent straight away.
        setStatusBarGray()
        observeWelcomeVideo()
        loadOnboardingSteps()

        return ComposeView(requireContext()).apply {
            setContent {
                HomePageOnboardingPager()
            }
        }
    }
    // endregion

    private fun resetStatusBarColor() {
        requireActivity().window.statusBarColor = Color.TRANSPARENT
    }

    @Composable
    fun HomePageOnboardingPager() {
        // The pageCount lambda reads steps.size each time it is evaluated, and the pager starts on
        // page 0.
        pagerState = rememberPagerState(0, pageCount = { steps.size })

        navigatorCoroutineScope = rememberCoroutineScope()
        Box {
            // User swiping is disabled, so pages change only through the positive and negative
            // button actions.
            HorizontalPager(
                state = pagerState,
                userScrollEnabled = false
            ) {
                // Every page renders the same welcome-step content, whatever its index.
                GetPageForStep()
            }
        }
    }

    // Top inset from the first inset set, left and right from the second, no bottom inset
    private fun WindowInsetsCompat.buildStepInsets(): WindowInsetsCompat {
        // The top inset is taken from this set, which includes system gestures.
        val currentInsets = getInsets(
            WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.systemGestures()
        )
        val proposedInsets = getInsets(
            WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.systemBars()
        )

        // For example, with systemBars left 0 and right 24 and a gesture top of 80, the padding is
        // Insets(0, 80, 24, 0).
        val bgPadding = Insets.of(
            proposedInsets.left,
            currentInsets.top,
            proposedInsets.right,
            0
        )

        // The same padding is registered under three types, so a consumer reading any of those
        // types sees identical values.
        val sanitizedInsets: WindowInsetsCompat = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemGestures(), bgPadding)
            .setInsets(WindowInsetsCompat.Type.systemBars(), bgPadding)
            .setInsets(WindowInsetsCompat.Type.navigationBars(), bgPadding)
            .build()

        return sanitizedInsets
    }

    @Composable
    fun GetPageForStep() {


        // The composition's Context is used here only to look up strings.
        val resources = LocalContext.current
        // If the user context is null, these values are null and get formatted into the header and
        // caption strings.
        val userName = userContext?.user?.nickname
        val orgName = userContext?.organization?.organizationName

        val welcomeStep = IOnboardingComponentAPI.OnboardingStep.HOME_PAGE_WELCOME

        // The details list a single step, and the progress indicator is hidden.
        val onboardingDetails = IOnboardingComponentAPI.OnboardingDetails(
            currentStep = welcomeStep,
            onboardingSteps = listOf(welcomeStep),
            headerTitle = resources.getString(
                R.string.wp_home_onboarding_welcome_header, orgName
            ),
            headerImage = R.drawable.onboarding_welcome,
            bodyCaption = resources.getString(R.string.wp_home_onboarding_welcome_title, userName),
            bodyContent = resources.getString(R.string.wp_home_onboarding_welcome_description),
            positiveButtonText = resources.getString(R.string.wp_core_onboarding_complete),
            negativeButtonText = resources.getString(R.string.wp_core_onboarding_back),
            bodyLinkAction = { playWelcomeVideo() },
            positiveButtonAction = { goToNextPage() },
            negativeButtonAction = { goToPreviousPage() },
            showProgressIndicator = false
        )

        // The insets argument is null when the shared insets state holds no value.
        this.componentApi?.OnboardingStepView(
            onboardingDetails,
            HomePageWindowInsets.getInsetsState().value?.buildStepInsets()
        )
    }

    private fun goToNextPage() {
        //if we are on last page, complete
        if (pagerState.currentPage + 1 >= steps.size) {
            completeOnboarding()
        } else {
            navigatorCoroutineScope.launch {
                pagerState.animateScrollToPage(pagerState.currentPage + 1)
            }
        }
    }

    private fun completeOnboarding() {
        resetStatusBarColor()
        listener?.onOnboardingComplete(true)
    }

    private fun goToPreviousPage() {
        navigatorCoroutineScope.launch {
            pagerState.animateScrollToPage(pagerState.currentPage - 1)
        }
    }

    // region Navigation and helpers
    private fun playWelcomeVideo() {
        // Both a non-empty URL and a host are required; otherwise tapping the body link does
        // nothing.
        if (!StringUtils.isNullOrEmpty(videoUrl) && componentHost != null) {
            val eVFrag = EmbeddedVideoFragment.newInstance(videoUrl)
            eVFrag.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
            componentHost!!.navigateToFragment(eVFrag, NavigationType.ALERT)

            // After the dialog is shown, the cached response is cleared and the video is recorded
            // as played under videoKey.
            VideoResponseViewModel.clearVideoResponse(videoKey)
            VideoResponseViewModel.markVideoAsPlayed(videoKey)
        }
    }

    /**
     * This must run before the view is created, because onCreateView reads these fields and
     * nothing else sets them.
     */
    fun initialize(
        userContext: UserContext?, listener: IOnboardingListener?, componentHost: IComponentHost?
    ) {
        this.userContext = userContext
        this.listener = listener
        this.componentHost = componentHost
    }
    // endregion

    // region Status bar styling
    private fun setStatusBarGray() {
        requireActivity().window.statusBarColor = Color.GRAY
    }
    // endregion

    // region Onboarding flow
    private fun loadOnboardingSteps() {
        // Without both the component API and the user context, steps stays empty and
        // completeOnboarding is not called.
        if (componentApi != null && userContext != null) {
            steps.clear()

            // Mode 0 is Context.MODE_PRIVATE.
            val prefs =
                activity?.applicationContext?.getSharedPreferences(onboardingCompleteKey, 0)
            // A missing key returns the default "", which adds the step. With no activity, prefs
            // is null, the null result compares unequal, and no step is added.
            if (prefs?.getString(onboardingCompleteKey, "").equals("")) {
                if (userContext?.user?.patient != null) {
                    steps.add(IOnboardingComponentAPI.OnboardingStep.HOME_PAGE_WELCOME)
                }
            }

            //If there are no steps skip onboarding
            if (steps.size == 0) {
                completeOnboarding()
            }
        }
    }
    // endregion

    // region Video handling
    private fun observeWelcomeVideo() {
        if (!StringUtils.isNullOrEmpty(videoKey) && userContext != null) {
            val viewModel = ViewModelProvider(this).get(
                VideoResponseViewModel::class.java
            )
            // The observation is bound to the view lifecycle, so updates stop when the view is
            // destroyed.
            viewModel.getVideoResponse(userContext!!, videoKey)
                .observe(viewLifecycleOwner, this)
        }
    }

    override fun onChanged(response: VideoResponse?) {
        handleVideoResponse(response)
    }

    fun handleVideoResponse(response: VideoResponse?) {
        // Null responses and null URLs are ignored, so an earlier URL is kept.
        if (response != null) {
            val tempUrl = response.videoUrl
            if (tempUrl != null) {
                videoUrl = tempUrl
            }
        }
    }
    // endregion
}
