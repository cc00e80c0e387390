package com.brivitra.patientengagement.core.component

import android.view.View
import androidx.core.view.WindowInsetsCompat

/**
 * A component screen as its [IComponentHost] talks to it.
 */
interface IComponentFragment {
    /**
     * @return true when the screen handled Back itself
     */
    fun onBackPressed(): Boolean

    /**
     * Lets the host tell the home page apart from the other component screens.
     */
    fun isHomePage(): Boolean

    /**
     * Passes the latest insets together with the view they belong to, so the screen can pad its
     * own content.
     */
    fun onApplyWindowInsets(windowInsets: WindowInsetsCompat, view: View)
}
