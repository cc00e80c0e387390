package epic.mychart.android.library.accountsettings

import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.CustomObjectError
import epic.mychart.android.library.utilities.AppPreferences
import epic.mychart.android.library.utilities.SecureKeyHelper
import java.security.KeyStoreException

/**
 * Turns biometric sign-in on: the user confirms with a biometric, which unlocks the biometric key, and the
 * passcode sign-in token of the saved organization is then kept under that key as well.
 */
object BiometricEnableHelper {
    /**
     * Asks the user to confirm with a biometric.
     *
     * @param onDeclined the user cancelled
     * @param onError    the device cannot use a biometric, or the key or the prompt failed
     * @param onEnabled  biometric sign-in is on
     */
    @JvmStatic
    fun showEnablePrompt(context: Context, onDeclined: () -> Unit, onError: (CustomObjectError?) -> Unit, onEnabled: () -> Unit) {
        if (!BiometricUtils.isBiometricAvailable(context)) {
            onError(null)
            return
        }
        val cipher = try {
            SecureKeyHelper.getBiometricCipher()
        } catch (e: Exception) {
            onError(CustomObjectError(e))
            return
        }
        val executor = context.mainExecutor
        BiometricPrompt.Builder(context)
            .setTitle(context.getString(R.string.wp_biometric_enable_prompt_title))
            .setNegativeButton(context.getString(R.string.wp_generic_not_now), executor) { _, _ -> onDeclined() }
            .build()
            .authenticate(BiometricPrompt.CryptoObject(cipher), CancellationSignal(), executor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    try {
                        AppPreferences.updateBiometricTokenAndSyncWithPasscodeToken(AppPreferences.getSavedOrgId())
                    } catch (e: KeyStoreException) {
                        onError(CustomObjectError(e))
                        return
                    }
                    onEnabled()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED || errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                        onDeclined()
                    } else {
                        onError(null)
                    }
                }
            })
    }
}
