/*
 * Holds the header and body for the passcode step of a captured workflow as composable lambdas
 * that are built once and returned by getters. Both header lambdas accept a Boolean so they match
 * the header signature, but they ignore it and draw the same drawable. The body looks up its title
 * and description strings from the current Compose context each time it is composed.
 */
package epic.mychart.android.library.accountsettings.accountsettings.passcode

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicHeaderImageView
import epic.mychart.android.library.R

internal object PasscodeComposables {
    //region Captured workflow header
    private val workflowHeaderComposable: @Composable (Boolean) -> Unit = { _ ->
        BasicHeaderImageView(R.drawable.wp_passcode_captured_workflow)
    }

    /**
     * This is a separate lambda instance, so a caller that asks for the alternate variant gets its
     * own object even though it shows the same drawable.
     */
    private val workflowHeaderComposableAlt: @Composable (Boolean) -> Unit = { _ ->
        // Using the same image for the alternate header image.
        BasicHeaderImageView(R.drawable.wp_passcode_captured_workflow)
    }
    //endregion


    //region Captured workflow body
    private val bodyComposable: @Composable () -> Unit = {
        BasicBodyView(
            LocalContext.current.getString(R.string.wp_account_settings_manage_passcode),
            LocalContext.current.getString(R.string.wp_account_settings_manage_passcode_description),
        )
    }
    //endregion

    //region Accessors
    fun getWorkflowHeaderComposable(): @Composable (Boolean) -> Unit {
        return workflowHeaderComposable
    }

    fun getWorkflowHeaderComposableAlt(): @Composable (Boolean) -> Unit {
        return workflowHeaderComposableAlt
    }

    fun getBodyComposable(): @Composable () -> Unit {
        return bodyComposable
    }
    //endregion
}
