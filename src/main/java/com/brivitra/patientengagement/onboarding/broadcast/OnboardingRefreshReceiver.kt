/*
 * Turns the enable and disable broadcasts into a Compose state value. Register it with
 * createIntentFilter so that it hears both actions.
 */
package com.brivitra.patientengagement.onboarding.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.MutableState

/**
 * Sets [positiveButtonEnabledState] to whether the shown onboarding step's positive button is enabled.
 */
class OnboardingRefreshReceiver(private val positiveButtonEnabledState: MutableState<Boolean>) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any action other than the enable action, including the disable one, sets the state to
        // false.
        positiveButtonEnabledState.value = intent.action == ACTION_ENABLE_POSITIVE_BUTTON
    }

    companion object {
        const val ACTION_ENABLE_POSITIVE_BUTTON = "com.brivitra.patientengagement.onboarding.broadcast.ACTION_ENABLE_POSITIVE_BUTTON"
        const val ACTION_DISABLE_POSITIVE_BUTTON = "com.brivitra.patientengagement.onboarding.broadcast.ACTION_DISABLE_POSITIVE_BUTTON"

        fun createIntentFilter(): IntentFilter = IntentFilter().apply {
            addAction(ACTION_ENABLE_POSITIVE_BUTTON)
            addAction(ACTION_DISABLE_POSITIVE_BUTTON)
        }
    }
}
