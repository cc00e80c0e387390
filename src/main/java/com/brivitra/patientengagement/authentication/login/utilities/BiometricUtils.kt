package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Build

/**
 * Whether this device can sign the user in with a strong biometric.
 */
object BiometricUtils {
    /**
     * @return true when the device has biometric hardware with a strong biometric enrolled
     */
    @JvmStatic
    fun isBiometricAvailable(context: Context): Boolean {
        // No BiometricManager service means no biometric sign-in.
        val manager = context.getSystemService(BiometricManager::class.java) ?: return false
        // From API 30 only a strong biometric counts, checked through the authenticator-type
        // overload.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
        } else {
            // API 29 has only the no-argument check. Below 29 the result is always false.
            @Suppress("DEPRECATION")
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
        }
    }
}
