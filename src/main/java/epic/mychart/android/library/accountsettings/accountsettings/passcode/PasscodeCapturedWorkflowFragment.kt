/*
 * Hosts a full-screen Compose workflow that either sets up a new passcode or, when one already
 * exists, first offers to change it or turn it off. createIntent stores a setting type in the
 * fragment arguments, and that type picks the first screen. Local Compose state then switches
 * between the change/turn-off screen and the entry screen. Finishing a new passcode launches a
 * coroutine that suspends until a device registration callback reports back; it saves the
 * passcode, device ID and token only on success. Changing an existing passcode just stores it
 * locally, and both successful paths set RESULT_OK on the activity and close the component.
 */
package epic.mychart.android.library.accountsettings.accountsettings.passcode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment

import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.compose.MyChartSecureTextField
import com.brivitra.patientengagement.core.compose.Validator
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicButtonView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ButtonDetail
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.ProgressDotDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowView
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.utilities.ToastUtil

import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.AddDeviceResponse
import epic.mychart.android.library.accountsettings.PushNotificationRegistrationHelper
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.customobjects.CustomObjectError
import epic.mychart.android.library.general.PersonProvider
import epic.mychart.android.library.utilities.AppPreferences
import epic.mychart.android.library.utilities.JsonUtils
import epic.mychart.android.library.utilities.SecureKeyHelper
import epic.mychart.android.library.utilities.SessionUtils
import epic.mychart.android.library.utilities.StringMatchUtils

import kotlinx.coroutines.launch

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Fragment used by the captured workflow implementation of the setup passcode view
 */
class PasscodeCapturedWorkflowFragment internal constructor() : ComposableHostComponentFragment() {
    companion object {
        /**
         * Returns a [Intent] that can be used to start a [PasscodeCapturedWorkflowFragment].
         */
        @JvmStatic
        fun createIntent(context: Context, passcodeSetting: PasscodeSettingType): Intent {
            // The fragment is built here and handed to ComponentActivity.makeIntent, so the
            // setting type travels in the fragment's own arguments rather than in intent extras;
            // getSettingType reads the same key back.
            val fragment: Fragment = PasscodeCapturedWorkflowFragment()
            val args = Bundle()
            // Stores the enum's integer, not its name; for example Update is stored as 1 and
            // PasscodeSettingType.fromValue maps it back.
            args.putInt("PASSCODE_SETTING_TYPE", passcodeSetting.value)
            fragment.arguments = args
            return ComponentActivity.makeIntent(context, fragment)
        }
    }

    private fun showSaveFailedToast() {
        // Called from every failure branch of registerDevice, always before the continuation
        // resumes with false. It uses requireContext, so it throws if the fragment is no longer
        // attached when the callback arrives.
        ToastUtil.makeTextFromResource(requireContext(), R.string.wp_addpasscode_failed, Toast.LENGTH_SHORT).show()
    }

    // Registers this device for the given passcode; resumes with whether the registration succeeded
    private suspend fun registerDevice(passcode: String): Boolean =
        suspendCoroutine { continuation ->
            val username = PersonProvider.getCurrentUser()?.username ?: ""
            // Each path through this callback resumes the continuation exactly once, which keeps
            // the suspended caller from hanging. The username falls back to an empty string when
            // there is no current user.
            PushNotificationRegistrationHelper.addDevice(username,
                "",
                AppPreferences.getDevice(),
                object : PushNotificationRegistrationHelper.DeviceAddCallback {
                    override fun onDeviceAdded(data: String) {
                        // Null or empty response data counts as a failure, and so does a parsed
                        // status other than ADD_DEVICE_SUCCEEDED; both paths show the toast and
                        // resume false.
                        if (!StringMatchUtils.isNullOrEmpty(data)) {
                            val response = JsonUtils.parse(data,
                                "AddDeviceResponse",
                                AddDeviceResponse::class.java)
                            if (response.status == AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED) {
                                // Any exception while deleting the key or saving preferences is
                                // caught and turned into a false result, so the coroutine still
                                // resumes. Steps that ran before the exception, such as the key
                                // deletion, stay applied.
                                try {
                                    // reset the token key so it is recreated for the new passcode
                                    SecureKeyHelper.deleteKey("MyChart_TokenKey", false)

                                    AppPreferences.setUsername(PersonProvider.getCurrentUser()?.username)
                                    // The passcode is written only after the server confirmed the
                                    // device was added, together with the device ID and login
                                    // token from that same response.
                                    AppPreferences.setPasscode(requireContext(), passcode)
                                    AppPreferences.setDeviceId(
                                        response.deviceId
                                    )
                                    AppPreferences.setDeviceLoginToken(response.deviceToken)

                                    // Resuming with true lets onFinish set RESULT_OK and close the
                                    // component.
                                    continuation.resume(true)

                                } catch (e: Exception) {
                                    showSaveFailedToast()
                                    continuation.resume(false)
                                }
                            } else {
                                showSaveFailedToast()
                                continuation.resume(false)
                            }
                        } else {
                            showSaveFailedToast()
                            continuation.resume(false)
                        }
                    }

                    // Errors reported through onError follow the same failure path as an unusable
                    // response: a toast and a false result.
                    override fun onError(info: CustomObjectError) {
                        showSaveFailedToast()
                        continuation.resume(false)
                    }
                })
        }

    /**
     * Missing arguments or a missing key both default to New. An integer with no matching type
     * also ends up as New through fromValue.
     */
    private fun getSettingType(): PasscodeSettingType {
        val arguments = arguments
        return PasscodeSettingType.fromValue(
            arguments?.getInt("PASSCODE_SETTING_TYPE", PasscodeSettingType.New.value)
                ?: PasscodeSettingType.New.value
        )
    }

    @Composable
    override fun ComposableContent(padding: Float) {
        // This scope is tied to the composition, so the registration coroutine is cancelled if
        // this content leaves the composition while it waits.
        val scope = rememberCoroutineScope()

        // -------- State variables -------- //

        // whether the passcode is currently being registered with the server
        var isLoading by remember { mutableStateOf(false) }
        // This value is not remembered; it is recomputed from the fragment arguments on every
        // recomposition.
        val settingType = getSettingType()
        // whether the user chose to change the existing passcode
        var isChangingPasscode by remember { mutableStateOf(false) }
        // whether the finish button is disabled (true until a passcode of 4 characters is entered)
        val isFinishDisabled = remember { mutableStateOf(true) }
        // the passcode currently entered
        var passcode by remember { mutableStateOf("") }

        // -------- Actions -------- //

        val onFinish = {
            if (isChangingPasscode) {
                // we are updating an existing passcode
                // store the passcode, show a Toast, and end the flow without a server call
                AppPreferences.setPasscode(requireContext(), passcode)
                // This branch is reached only after the user taps Change on the Update screen. It
                // makes no server call, so the stored device ID and login token stay as they were.
                Toast.makeText(requireContext(), R.string.wp_account_settings_updated_passcode_success,
                    Toast.LENGTH_SHORT).show()
                activity?.setResult(Activity.RESULT_OK)
                componentHost?.closeComponent(id)
            } else {
                // we are saving a new passcode
                // perform server call, and on success, finish the workflow
                scope.launch {
                    // Setting isLoading to true shows the overlay for the whole suspended
                    // registration. It is reset before the result is checked, so the overlay also
                    // clears after a failure.
                    isLoading = true
                    val isRegistered = registerDevice(passcode)
                    isLoading = false
                    // On failure the workflow stays open with the entered passcode, so the user
                    // can press Finish again. The failure toast was already shown inside
                    // registerDevice.
                    if (isRegistered) {
                        activity?.setResult(Activity.RESULT_OK)
                        componentHost?.closeComponent(id)
                    }
                }
            }
        }
        // Turn off the passcode and return the user to the previous screen
        val onTurnOffPasscode = {
            SessionUtils.clearSession(requireContext())
            componentHost?.closeComponent(id)
        }

        // -------- CapturedWorkflowView -------- //

        Box(Modifier.fillMaxSize()) {
            // With New the entry screen always shows. With Update the change/turn-off screen shows
            // until the user taps Change, which sets isChangingPasscode and swaps in the entry
            // screen.
            if (settingType != PasscodeSettingType.New && !isChangingPasscode) {
                if (settingType == PasscodeSettingType.Update) {
                    // existing passcode: offer to change or turn off the passcode
                    val title = LocalContext.current.getString(R.string.wp_account_settings_change_passcode)
                    // ProgressDotDetails(0, 2) marks this as the first of two steps, and the entry
                    // screen shows (1, 2) once changing. Turn off clears the session and closes
                    // the component without setting an activity result.
                    CapturedWorkflowView(
                        CapturedWorkflowDetails(
                            activityTitle = title,
                            headerImageContent = PasscodeComposables.getWorkflowHeaderComposableAlt(),
                            // body composable
                            bodyContent = PasscodeComposables.getBodyComposable(),
                            // button composable
                            buttonContent = {
                                val strChangePasscode = LocalContext.current
                                    .getString(R.string.wp_account_settings_change_passcode_button)
                                val changeButton = ButtonDetail(strChangePasscode,
                                    onClick = { isChangingPasscode = true },
                                    tone = ButtonTone.NEUTRAL,
                                    disabledState = null)
                                val strTurnOffPasscode = LocalContext.current
                                    .getString(R.string.wp_account_settings_turn_off_passcode_button)

                                BasicButtonView(
                                    listOf(
                                        changeButton,
                                        ButtonDetail(strTurnOffPasscode,
                                            onClick = { onTurnOffPasscode() },
                                            priority = ButtonPriority.SECONDARY,
                                            tone = ButtonTone.NEGATIVE,
                                            disabledState = null)
                                    )
                                )
                            },
                            // details for the progress dots
                            progressDots = ProgressDotDetails(0, 2),
                            showCancelButton = true,
                            onCancelButtonPressed = { componentHost?.closeComponent(id) },
                            // what to do when the system back button is pressed
                            onSystemBackButtonPressed = { componentHost?.closeComponent(id) }
                        ),
                        windowInsets.value,
                        false
                    )
                }
            } else {
                // new passcode, or changing the existing one
                val title = LocalContext.current.getString(R.string.wp_account_settings_change_passcode)
                // The title string is the same for a new passcode and a changed one; only the body
                // title below depends on isChangingPasscode.
                CapturedWorkflowView(
                    CapturedWorkflowDetails(
                        activityTitle = title,
                        headerImageContent = PasscodeComposables.getWorkflowHeaderComposable(),
                        // body composable
                        bodyContent = {
                            val bodyTitle = if (isChangingPasscode) {
                                // This title is shown after the user came from the Update screen;
                                // the other title is used for first-time setup.
                                LocalContext.current.getString(R.string.wp_account_settings_new_passcode_title)
                            } else {
                                LocalContext.current.getString(R.string.wp_account_settings_setup_passcode)
                            }
                            BasicBodyView(
                                bodyTitle,
                                LocalContext.current
                                    .getString(R.string.wp_account_settings_setup_passcode_description)
                            ) {
                                Box(Modifier.padding(top = 16.dp)) {
                                    // Each edit recomputes isFinishDisabled, and only a length of
                                    // exactly 4 enables Finish; for example "123" and "12345" both
                                    // leave it disabled. The Finish button checks only that
                                    // length, while the keyboard done action calls onFinish only
                                    // when the Passcode validator exists and accepts the text.
                                    MyChartSecureTextField(
                                        hint = R.string.wp_account_settings_setup_passcode_hint,
                                        value = passcode,
                                        // update the passcode whenever the passcode field changes
                                        onValueChange = { newValue ->
                                            passcode = newValue
                                            isFinishDisabled.value = passcode.length != 4
                                        },
                                        maxLines = 2,
                                        validator = Validator.Passcode,
                                        onDone = {
                                            val validator = Validator.Passcode.validator
                                            if (validator != null && validator.isValid(passcode)) {
                                                onFinish()
                                            }
                                        }
                                    )
                                }
                            }
                        },
                        // button composable
                        buttonContent = {
                            val strFinish = LocalContext.current.getString(R.string.wp_generic_finish)

                            BasicButtonView(
                                listOf(
                                    ButtonDetail(strFinish, onClick = { onFinish() }, disabledState = isFinishDisabled)
                                )
                            )
                        },
                        // the progress dot details (or null if a new passcode is being set up)
                        progressDots = if (isChangingPasscode) ProgressDotDetails(1, 2) else null,
                        showCancelButton = true,
                        onCancelButtonPressed = { componentHost?.closeComponent(id) },
                        showBackButton = isChangingPasscode,
                        onBackButtonPressed = { isChangingPasscode = false },
                        // the system back button returns to the update screen while changing the passcode
                        onSystemBackButtonPressed = {
                            if (isChangingPasscode) {
                                // Back while changing returns to the Update screen without
                                // clearing the typed passcode, so reopening Change shows the
                                // earlier entry.
                                isChangingPasscode = false
                            } else {
                                // For a new passcode, system back closes the workflow without
                                // setting a result, the same as Cancel.
                                componentHost?.closeComponent(id)
                            }
                        }
                    ),
                    windowInsets.value,
                    false
                )
            }

            // -------- Overlay -------- //

            // loading overlay, displayed on top of the captured workflow view
            if (isLoading) {
                // The overlay is drawn last inside the Box, so it sits on top of the workflow view
                // and dims it with a 30 percent black scrim while registration runs.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(0f, 0f, 0f, 0.3f)),
                    contentAlignment = Alignment.Center
                ) {
                    // This requires a current theme to be set while loading; the !! throws if
                    // PEThemeProvider returns null.
                    CircularProgressIndicator(
                        color = Color(
                            PEThemeProvider.getCurrentTheme()!!.getBrandedColor(
                                LocalContext.current,
                                IPETheme.BrandedColor.TINT_COLOR
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * The host shows this fragment full screen with no toolbar, divider or title, because the
     * workflow view receives its own title and its own cancel and back handlers.
     */
    override val isFullScreen: Boolean get() {
        return true
    }

    @Composable
    override fun getTitle(): String {
        return ""
    }

    override fun showToolbar(): Boolean {
        return false
    }

    override fun showToolbarDivider(): Boolean {
        return false
    }

    /**
     * The integer value is what goes into the arguments Bundle, so fromValue depends on each entry
     * keeping its number.
     */
    enum class PasscodeSettingType(val value: Int) {
        New(0),
        Update(1);

        companion object {
            // falls back to New when no type has the given value
            fun fromValue(value: Int): PasscodeSettingType {
                // For example, fromValue(1) returns Update, while fromValue(7) finds no match and
                // returns New.
                return entries.firstOrNull { it.value == value } ?: New
            }
        }
    }

}
