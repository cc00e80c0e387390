package com.brivitra.patientengagement.onboarding.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.MutableState

/**
 * Sets [loadingState] to true when the shown onboarding step should show its spinner (buttons
 * disabled) and to false when it should hide it.
 */
class OnboardingReceiverState(private val loadingState: MutableState<Boolean>) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Every action other than show hides the spinner. The filter below lets only show and hide
        // through.
        loadingState.value = intent.action == ACTION_SHOW_LOADING_INDICATOR
    }

    companion object {
        const val ACTION_SHOW_LOADING_INDICATOR = "com.brivitra.patientengagement.onboarding.broadcast.ACTION_SHOW_LOADING_INDICATOR"
        const val ACTION_HIDE_LOADING_INDICATOR = "com.brivitra.patientengagement.onboarding.broadcast.ACTION_HIDE_LOADING_INDICATOR"

        /**
         * Register the receiver with this filter so only these two actions reach onReceive.
         */
        fun createIntentFilter(): IntentFilter = IntentFilter().apply {
            addAction(ACTION_SHOW_LOADING_INDICATOR)
            addAction(ACTION_HIDE_LOADING_INDICATOR)
        }
    }
}
