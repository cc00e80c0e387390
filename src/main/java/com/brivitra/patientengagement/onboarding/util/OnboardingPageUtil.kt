package com.brivitra.patientengagement.onboarding.util

import android.app.Activity
import android.view.accessibility.AccessibilityEvent

/**
 * Paging helpers of the onboarding pagers.
 */
object OnboardingPageUtil {
    /**
     * Lets accessibility services know the pager moved to another page, so they read the new page.
     */
    fun onPageChanged(activity: Activity) {
        // The event comes from the decor view, so the whole window counts as changed and the new
        // page is read.
        activity.window.decorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
    }
}
