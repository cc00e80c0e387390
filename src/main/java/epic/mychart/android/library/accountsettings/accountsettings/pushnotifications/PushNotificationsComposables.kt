/*
 * Provides the header and body for the detailed push notification disable screen as composable
 * lambdas that are created once and returned by getters. The header gives
 * TransitioningHeaderImageView two drawable lists, the _half images first and then the full
 * images, with the detailed-notification phone ahead of the standard one in each list. It also
 * passes the workflow's transition flag. The body looks up its title and text strings from the
 * current context on each composition.
 */
package epic.mychart.android.library.accountsettings.accountsettings.pushnotifications

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.TransitioningHeaderImageView
import com.brivitra.patientengagement.onboarding.R as OnboardingR
import epic.mychart.android.library.R
import kotlin.collections.listOf

internal object PushNotificationsComposables {
    //region Detailed notifications header image
    private val detailedHeaderComposable: @Composable (Boolean) -> Unit = { hasWorkflowTransitionStarted ->
        TransitioningHeaderImageView(
            listOf(
                OnboardingR.drawable.phone_with_detailed_notification_half,
                OnboardingR.drawable.phone_with_standard_notification_half,
            ),
            listOf(
                OnboardingR.drawable.phone_with_detailed_notification,
                OnboardingR.drawable.phone_with_standard_notification,
            ),
            hasWorkflowTransitionStarted,
            true,
        )
    }
    //endregion

    //region Detailed notifications body
    private val detailedBodyComposable: @Composable () -> Unit = {
        BasicBodyView(
            LocalContext.current.getString(R.string.wp_account_settings_detailed_push_notifications_disable_title),
            LocalContext.current.getString(R.string.wp_account_settings_detailed_push_notifications_disable_body),
        )
    }
    //endregion

    //region Accessors
    fun getDetailedHeaderComposable(): @Composable (Boolean) -> Unit {
        return detailedHeaderComposable
    }

    fun getDetailedBodyComposable(): @Composable () -> Unit {
        return detailedBodyComposable
    }
    //endregion
}
