package com.brivitra.patientengagement.onboarding.ui

import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.util.ComposeApplicationName
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.onboarding.R
import com.brivitra.patientengagement.onboarding.ui.checkbox.ConsentCheckbox
import com.brivitra.patientengagement.onboarding.ui.checkbox.PrivacyCheckbox

/**
 * Composable UI function that is the root for the onboarding welcome flow
 *
 * Essentially, this function is a wrapper for a NavHost that organizes fullscreen navigation for
 * the onboarding welcome flow and will display all required UI screens and components
 *
 * @param workflow The workflow that determines how all screens and components are displayed
 * @param viewModel The view model that holds the state of the onboarding welcome screen
 * @param eulaState The state of the EULA document with related utility functions
 * @param privacyState The state of the privacy policy document with related utility functions
 * @param onWorkflowComplete The callback that will be invoked when the workflow is complete
 */
@Composable
internal fun OnboardingWelcomeNavHost(
    workflow: OnboardingWelcomeViewModel.Workflow,
    viewModel: OnboardingWelcomeViewModel = viewModel(
        factory = OnboardingWelcomeViewModel.getFactory(),
        extras = OnboardingWelcomeViewModel.creationExtras(workflow)
    ),
    eulaState: OnboardingWelcomeViewModel.DocumentStateHolder? = viewModel.eulaState,
    privacyState: OnboardingWelcomeViewModel.DocumentStateHolder? = viewModel.privacyState,
    onWorkflowComplete: () -> Unit
) {
    val navController = rememberNavController()
    // The UI state is collected once at the host level and read inside each destination, so all
    // destinations see the same snapshot.
    val uiState by viewModel.uiState.collectAsState()
    NavHost(
        navController = navController,
        startDestination = OnboardingWelcomeScreen
        , enterTransition = {
            slideInHorizontally { it }
        }
        , exitTransition = {
            slideOutHorizontally { it }
        }, popEnterTransition = {
            fadeIn(initialAlpha = 1f)
        }, popExitTransition = {
            slideOutHorizontally { it }
        }
    ) {
        // The welcome screen is the start destination, and the document screens return to it with
        // navigateUp.
        composable<OnboardingWelcomeScreen> {
            // Background mode and the document-update flag are read from the current state so the
            // welcome screen reflects updates without rebuilding the graph.
            val mode = uiState.backgroundDisplayMode
            val isDocumentUpdate = uiState.isDocumentUpdate
            OnboardingWelcomeScreen(
                backgroundDisplayMode = mode,
                isEnabled = uiState.isWorkflowCompleteButtonEnabled,
                onWorkflowComplete = {
                    eulaState?.apply {
                        // Accepting runs each present document's accept callback before
                        // onWorkflowComplete, so consent is recorded before the caller leaves the
                        // flow.
                        updateLastConsentInstant()
                    }
                    privacyState?.apply {
                        updateLastConsentInstant()
                    }
                    onWorkflowComplete()
                },
                content = {
                    if (isDocumentUpdate) {
                        // Pick the message matching the documents that need consent
                        val consentDescription = when {
                            // Both documents present picks the combined message; with neither
                            // present no message is shown even in a document update.
                            eulaState != null && privacyState != null -> R.string.wp_eula_privacy_policy_updated_text
                            eulaState != null -> R.string.wp_eula_updated_text
                            privacyState != null -> R.string.wp_privacy_policy_updated_text
                            else -> null
                        }

                        // A null resource id means no document needs consent, so no text is
                        // composed rather than passing an invalid id to stringResource.
                        if (consentDescription != null) {
                            // The message is formatted with the application name as its single
                            // argument.
                            val consentString = stringResource(
                                id = consentDescription,
                                ComposeApplicationName()
                            )
                            MyChartText(
                                text = consentString,
                                modifier = Modifier
                                    .padding(horizontal = 8.dp)
                                    .padding(bottom = 8.dp),
                                fontRamp = FontRamp.H4,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }

                    if (eulaState != null) {
                        // Collecting the consent flow here recomposes the checkbox when consent
                        // changes elsewhere, such as from the document screen's action button.
                        val eulaConsent by eulaState.stateFlow.collectAsState()
                        ConsentCheckbox(
                            checked = eulaConsent.hasUserConsent,
                            onCheckedChange = eulaState::setUserConsent,
                            onClick = {
                                navController.navigate(EulaScreen)
                            }
                        )
                    }

                    if (privacyState != null) {
                        val privacyConsent by privacyState.stateFlow.collectAsState()
                        PrivacyCheckbox(
                            checked = privacyConsent.hasUserConsent,
                            onCheckedChange = privacyState::setUserConsent,
                            onClick = {
                                navController.navigate(PrivacyPolicyScreen)
                            }
                        )
                    }
                }
            )
        }

        // The EULA and privacy routes are registered only when their state holder is non-null, so
        // the checkbox that navigates to each route is shown under the same null check; navigating
        // to an unregistered route would fail.
        if (eulaState != null) {
            composable<EulaScreen> {
                val uri = eulaState.uri
                // The action button grants consent and then pops back, so the welcome screen shows
                // the EULA checkbox already checked.
                ActionableDocumentScreen(
                    uri = uri,
                    primaryLabelRes = R.string.wp_onboarding_accept_button,
                    onAction = {
                        eulaState.setUserConsent(true)
                        navController.navigateUp()
                    },
                    onReturn = {
                        navController.navigateUp()
                    }
                )
            }
        }

        if (privacyState != null) {
            composable<PrivacyPolicyScreen> {
                val context = LocalContext.current
                // The collected value is unused; collecting only keeps this screen subscribed to
                // consent changes while shown.
                privacyState.stateFlow.collectAsState()
                val uri = privacyState.uri
                // The privacy policy uses the acknowledge label instead of accept, but its action
                // sets consent the same way as the EULA screen.
                ActionableDocumentScreen(
                    uri = uri,
                    primaryLabelRes = R.string.wp_onboarding_acknowledge_button_text,
                    onAction = {
                        privacyState.setUserConsent(true)
                        navController.navigateUp()
                    },
                    onReturn = {
                        navController.navigateUp()
                    }
                )
            }
        }
    }
}
