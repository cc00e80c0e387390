/*
 * Renders one onboarding step by turning IOnboardingComponentAPI.OnboardingDetails into a
 * CapturedWorkflowView with an optional header image, progress dots, a body and a button area.
 * Back, cancel and system-back actions are passed straight through. The current step chooses the
 * button area. The home-page welcome step builds CoreButton views inside AndroidView. Every other
 * step builds ButtonDetail entries for BasicButtonView and registers two broadcast receivers while
 * those buttons are in composition. Each receiver holds a remembered MutableState that drives the
 * progress spinner and the buttons' state flags through recomposition.
 */
package com.brivitra.patientengagement.onboarding.views

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.view.View

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsCompat

import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicButtonView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicHeaderImageView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ButtonDetail
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ClipHeaderImageView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ProgressDotDetails
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.R
import com.brivitra.patientengagement.onboarding.broadcast.OnboardingRefreshReceiver
import com.brivitra.patientengagement.onboarding.broadcast.OnboardingReceiverState

/**
 * Every header, body and button decision is read from details at composition time. The
 * WindowInsetsCompat parameter, despite its name modifier, is forwarded unchanged as the second
 * argument of CapturedWorkflowView.
 */
@Composable
fun OnboardingWorkflowStepView(details: IOnboardingComponentAPI.OnboardingDetails, modifier: WindowInsetsCompat? = null) {
    // A null header lambda means no header is passed to CapturedWorkflowView. When
    // headerImage is set, it takes precedence over headerImageView.
    val headerView: (@Composable (Boolean) -> Unit)? = if (!details.minimalHeader) {
        { isCollapsed ->
            if (details.headerImage != null) {
                // Only the clipped variant receives isCollapsed, so an unclipped header image
                // looks the same whether or not the workflow header is collapsed.
                if (!details.clipHeaderToBottom) {
                    BasicHeaderImageView(details.headerImage!!)
                } else {
                    ClipHeaderImageView(details.headerImage!!, isCollapsed)
                }
            } else {
                // The custom header view gets a plain Modifier. If headerImageView is also null,
                // the header lambda draws nothing, yet it is still passed as non-null.
                details.headerImageView?.invoke(Modifier)
            }
        }
    } else {
        null
    }
    val progressDetails = getProgressDots(details)
    val showBackButton = details.hasBackButtonAction
    val backAction = details.backButtonAction
    val showCancelButton = details.hasCancelButtonAction
    val cancelAction = details.cancelButtonAction
    val dismissAction = details.systemBackButtonAction
    // Arguments are passed by position, so their order must follow the CapturedWorkflowDetails
    // constructor. Swapping the cancel and back pairs would change which action each button runs.
    CapturedWorkflowView(
        CapturedWorkflowDetails(
            details.headerTitle,
            headerView,
            {
                // The debug content is drawn above whichever body follows. bodyContentView, when set,
                // fully replaces the default title-and-text body.
                details.debugContent?.invoke()
                if (details.bodyContentView != null) {
                    details.bodyContentView?.invoke()
                } else {
                    getBodyContent(details)
                }
            },
            {
                showButtonContent(details)
            },
            progressDetails,
            showCancelButton,
            cancelAction,
            showBackButton,
            backAction,
            dismissAction
        ),
        modifier
    )
}

/**
 * A null bodyContent is shown as an empty string rather than leaving out the body view. The
 * trailing lambda is the extra slot that BasicBodyView shows with the text.
 */
@Composable
private fun getBodyContent(details: IOnboardingComponentAPI.OnboardingDetails) {
    val title = details.bodyCaption
    val body = details.bodyContent
    BasicBodyView(title, body ?: "") {
        // Only the two-factor enrollment step adds the link button below the body. If
        // bodyLinkAction is null, tapping the link does nothing.
        if (details.currentStep == IOnboardingComponentAPI.OnboardingStep.TWO_FACTOR_ENROLLMENT) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A Spacer with 4dp padding on every side takes 8dp of height, which is the gap
                // above the link.
                Spacer(modifier = Modifier.padding(4.dp))
                val linkText = LocalContext.current.getString(R.string.wp_onboarding_two_factor_enrollment_onboarding_link)
                OnboardingLinkButton(linkText, {
                    details.bodyLinkAction?.invoke()
                })
            }
        }
    }
}

/**
 * Only HOME_PAGE_WELCOME uses the view-based buttons, which have no broadcast receivers. Every
 * other step, including steps added later, goes to onboardingButtons.
 */
@Composable
private fun showButtonContent(details: IOnboardingComponentAPI.OnboardingDetails) {
    if (details.currentStep == IOnboardingComponentAPI.OnboardingStep.HOME_PAGE_WELCOME) {
        homePageOnboardingButtons(details)
    } else {
        onboardingButtons(details)
    }
}

@Composable
private fun onboardingButtons(details: IOnboardingComponentAPI.OnboardingDetails) {
    // This is remembered so it survives recomposition. It is handed to OnboardingReceiverState and
    // also read below for the spinner, so any change to its value recomposes this button area.
    val downloadCompletedState = remember { mutableStateOf(false) }
    // These lazy delegates are local and not remembered, so each composition makes fresh ones that
    // are not yet created. Only the instances first read inside the DisposableEffect below are
    // built and registered.
    val onboardingReceiver: BroadcastReceiver by lazy { createReceiverState(downloadCompletedState) }
    val onboardingFilter: IntentFilter by lazy { getOnboardingFilter() }
    // This starts as the inverse of isPositiveButtonDisabled. The refresh receiver may change it
    // afterwards, and the primary button's flag is derived from it.
    val receiverState = remember { mutableStateOf(!details.isPositiveButtonDisabled) }
    val refreshReceiver: BroadcastReceiver by lazy { createRefreshReceiver(receiverState) }
    val refreshFilter: IntentFilter by lazy { getRefreshFilter() }
    val context = LocalContext.current
    // The constant key runs the effect once per entry into composition. onDispose captures the
    // same receiver instances that were registered, so each unregister matches its registration.
    // Both are unregistered when these buttons leave composition.
    DisposableEffect(true) {
        BroadcastManager.registerReceiver(context, onboardingReceiver, onboardingFilter)
        BroadcastManager.registerReceiver(context, refreshReceiver, refreshFilter)
        onDispose {
            BroadcastManager.unregisterReceiver(context, onboardingReceiver)
            BroadcastManager.unregisterReceiver(context, refreshReceiver)
        }
    }
    // Box stacks its children. The spinner, centered in a box sized to the buttons' intrinsic
    // height, therefore overlays the buttons instead of adding space.
    Box(modifier = Modifier.height(IntrinsicSize.Min).semantics { }) {
        BasicButtonView(getButtons(details, downloadCompletedState, receiverState))
        // The spinner shows while downloadCompletedState is true. The same state also feeds both
        // button flags in getButtons.
        if (downloadCompletedState.value) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center).height(IntrinsicSize.Max),
                color = Color(0xFF0091EA),
                strokeWidth = 6.dp
            )
        }
    }
}

@Composable
private fun homePageOnboardingButtons(details: IOnboardingComponentAPI.OnboardingDetails) {
    Column(
        modifier = Modifier
            .height(IntrinsicSize.Min)
            .padding(horizontal = 16.dp)
            .padding(vertical = 8.dp)
            .semantics { }
    ) {
        if (details.bodyLinkAction != null) {
            AndroidView(
                factory = { context -> createHowToVideoButton(details, context) },
                modifier = Modifier.fillMaxWidth()
            )
            // The spacer exists only together with the how-to button, so no gap is left when
            // bodyLinkAction is null.
            Spacer(modifier = Modifier.padding(vertical = 4.dp))
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            // A secondary action alone is not enough. This button also requires a back button action, so
            // the primary button fills the whole row when either is missing.
            if (details.negativeButtonAction != null && details.hasBackButtonAction) {
                AndroidView(
                    factory = { context -> createSecondaryButton(details, context) },
                    modifier = Modifier.weight(1f)
                )
                // Spacer padding of 4dp on each side gives an 8dp gap. With equal weights, each
                // button then takes half of the remaining row width.
                Spacer(modifier = Modifier.padding(horizontal = 4.dp))
            }
            AndroidView(
                factory = { context -> createPrimaryButton(details, context) },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Builds the ordered list for BasicButtonView. The positive button is always first, and the
 * secondary one is appended only when it has text.
 */
@Composable
private fun getButtons(
    details: IOnboardingComponentAPI.OnboardingDetails,
    downloadCompletedState: MutableState<Boolean>,
    receiverState: MutableState<Boolean>
): List<ButtonDetail> {
    val arrayList = ArrayList<ButtonDetail>()
    // remember keeps one derived state across recompositions, and derivedStateOf re-evaluates
    // isButtonEnabled only when either input's value changes. With no keys, it stays tied to the
    // first two state objects, which the caller also remembers.
    val enabled = remember {
        derivedStateOf {
            isButtonEnabled(downloadCompletedState, receiverState)
        }
    }
    arrayList.add(
        ButtonDetail(
            details.positiveButtonText,
            details.positiveButtonAction,
            CoreButton.ButtonType.STANDARD,
            details.positiveButtonPriority,
            details.positiveButtonIcon,
            details.isPositiveButtonIconAfterText,
            details.positiveButtonContentDescription,
            ButtonTone.POSITIVE,
            enabled
        )
    )
    // A null, empty or whitespace-only negativeButtonText leaves out the secondary button
    // entirely. When present, it gets a no-op action if none was supplied.
    if (!details.negativeButtonText.isNullOrBlank()) {
        val secondaryAction = details.negativeButtonAction ?: {}
        // The blank check has already excluded null, so the empty-string fallback only satisfies
        // the type. Unlike the positive button, this one's state is downloadCompletedState alone,
        // without receiverState.
        arrayList.add(
            ButtonDetail(
                details.negativeButtonText ?: "",
                secondaryAction,
                CoreButton.ButtonType.STANDARD,
                details.negativeButtonPriority,
                tone = details.negativeButtonTone,
                disabledState = downloadCompletedState
            )
        )
    }
    return arrayList
}

/**
 * Uses currentStepIndex and the total step count. For example, index 2 with five onboardingSteps
 * gives ProgressDotDetails(2, 5). With showProgressIndicator off, it returns null.
 */
private fun getProgressDots(details: IOnboardingComponentAPI.OnboardingDetails): ProgressDotDetails? {
    val numButtons = if (details.showProgressIndicator) {
        ProgressDotDetails(details.currentStepIndex, details.onboardingSteps.size)
    } else {
        null
    }
    return numButtons
}

/**
 * Returns true whenever downloadCompletedState is true, otherwise the inverse of receiverState.
 * Traced from the start: isPositiveButtonDisabled = true makes receiverState false, so this
 * returns true. isPositiveButtonDisabled = false with downloadCompletedState false returns false.
 */
private fun isButtonEnabled(downloadCompletedState: MutableState<Boolean>, receiverState: MutableState<Boolean>): Boolean {
    return downloadCompletedState.value || !receiverState.value
}

/**
 * Click path for the home-page primary button. It runs the same positiveButtonAction as the
 * Compose primary button.
 */
private fun onPrimaryClick(details: IOnboardingComponentAPI.OnboardingDetails, view: View?) {
    details.positiveButtonAction.invoke()
}

/**
 * With no negativeButtonAction, the click does nothing. homePageOnboardingButtons only creates
 * this button when that action is non-null.
 */
private fun onSecondaryClick(details: IOnboardingComponentAPI.OnboardingDetails, view: View?) {
    val onClick = details.negativeButtonAction
    if (onClick != null) {
        onClick.invoke()
    }
}

/**
 * Runs the same bodyLinkAction as the two-factor link. The how-to button exists only when
 * bodyLinkAction is non-null.
 */
private fun onHowToVideoClick(details: IOnboardingComponentAPI.OnboardingDetails, v: View?) {
    details.bodyLinkAction?.invoke()
}

/**
 * The AndroidView factory calls this once and no update block is given, so text and listener
 * reflect details at creation. Priority and tone are fixed here rather than taken from
 * positiveButtonPriority as in the Compose path.
 */
private fun createPrimaryButton(details: IOnboardingComponentAPI.OnboardingDetails, context: Context): CoreButton {
    return CoreButton(context).apply {
        setType(CoreButton.ButtonType.STANDARD)
        setText(details.positiveButtonText)
        setPriority(ButtonPriority.PRIMARY)
        setTone(ButtonTone.POSITIVE)
        setOnClickListener { v: View -> onPrimaryClick(details, v) }
    }
}

/**
 * The label comes from a string resource, not from details.
 */
private fun createHowToVideoButton(details: IOnboardingComponentAPI.OnboardingDetails, context: Context): CoreButton {
    return CoreButton(context).apply {
        setType(CoreButton.ButtonType.STANDARD)
        setText(context.getString(R.string.wp_core_onboarding_how_to_video))
        setPriority(ButtonPriority.SECONDARY)
        setTone(ButtonTone.NEUTRAL)
        setOnClickListener { v: View -> onHowToVideoClick(details, v) }
    }
}

/**
 * Tone is always NEUTRAL here, whereas the Compose secondary button uses negativeButtonTone.
 */
private fun createSecondaryButton(details: IOnboardingComponentAPI.OnboardingDetails, context: Context): CoreButton {
    return CoreButton(context).apply {
        setType(CoreButton.ButtonType.STANDARD)
        setText(details.negativeButtonText)
        setPriority(ButtonPriority.SECONDARY)
        setTone(ButtonTone.NEUTRAL)
        setOnClickListener { v: View -> onSecondaryClick(details, v) }
    }
}

/**
 * Each filter comes from the receiver class it is registered with, which keeps filter and receiver
 * matched.
 */
private fun getOnboardingFilter(): IntentFilter {
    return OnboardingReceiverState.createIntentFilter()
}

private fun getRefreshFilter(): IntentFilter {
    return OnboardingRefreshReceiver.createIntentFilter()
}

/**
 * The receiver is given the remembered state object itself, so any value it writes reaches the
 * composition that reads it.
 */
private fun createReceiverState(downloadCompletedState: MutableState<Boolean>): OnboardingReceiverState {
    return OnboardingReceiverState(downloadCompletedState)
}

private fun createRefreshReceiver(receiverState: MutableState<Boolean>): OnboardingRefreshReceiver {
    return OnboardingRefreshReceiver(receiverState)
}
