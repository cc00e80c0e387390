package com.brivitra.patientengagement.onboarding.util

import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.broadcast.OnboardingReceiverState
import com.brivitra.patientengagement.onboarding.broadcast.OnboardingRefreshReceiver

/**
 * Tells the onboarding step on screen to show or hide its spinner and to enable or disable its
 * positive button. Onboarding marks where a system prompt begins and where the app resumes after it;
 * nothing reads that state, so those two calls keep nothing.
 */
object NotificationPromptTracker {
    fun beginNotificationPrompt(context: Context) {
    }

    fun onAppResumed(context: Context) {
    }

    /**
     * Each pair sends one of the two actions the matching receiver listens for, and that receiver
     * sets its state.
     */
    fun showLoadingIndicator(context: Context) = send(context, OnboardingReceiverState.ACTION_SHOW_LOADING_INDICATOR)

    fun hideLoadingIndicator(context: Context) = send(context, OnboardingReceiverState.ACTION_HIDE_LOADING_INDICATOR)

    fun enablePositiveButton(context: Context) = send(context, OnboardingRefreshReceiver.ACTION_ENABLE_POSITIVE_BUTTON)

    fun disablePositiveButton(context: Context) = send(context, OnboardingRefreshReceiver.ACTION_DISABLE_POSITIVE_BUTTON)

    private fun send(context: Context, action: String) {
        // The intent carries nothing but its action, because the receivers decide by the action
        // alone.
        BroadcastManager.sendBroadcast(context, Intent(action))
    }
}
