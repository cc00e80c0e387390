package com.brivitra.patientengagement.core.permissions

import android.Manifest
import android.os.Build
import androidx.annotation.StringRes
import com.brivitra.patientengagement.core.R

/**
 * Uses of sensitive permissions the user is told about, in the app, before the system asks.
 */
enum class PermissionProminentDisclosure(@StringRes val titleResId: Int, @StringRes val messageResId: Int) {
    READ_HEALTH_DATA_IN_BACKGROUND(R.string.wp_prominent_disclosure_background_health_data_title, R.string.wp_prominent_disclosure_background_health_data_message),
    BLUETOOTH_DEVICE_CONNECTION(R.string.wp_prominent_disclosure_bluetooth_title, R.string.wp_prominent_disclosure_bluetooth_message);

    /**
     * The permissions the disclosure covers on this Android version.
     */
    val permissions: Set<String>
        get() = when (this) {
            READ_HEALTH_DATA_IN_BACKGROUND -> setOf("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")
            // From Android 12 (API 31, S) nearby-device access needs BLUETOOTH_SCAN and
            // BLUETOOTH_CONNECT. On older versions Bluetooth scanning requires fine location, so
            // the disclosure covers that instead.
            BLUETOOTH_DEVICE_CONNECTION -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                setOf(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
}
