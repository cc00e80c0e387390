package com.brivitra.patientengagement.homepage

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.core.view.WindowInsetsCompat

/**
 * The home page's window insets, for the Compose content it hosts; null until the home page has
 * received its first insets.
 */
object HomePageWindowInsets {
    /**
     * Compose state, so composables that read it recompose when setInsets changes it.
     */
    private val insetsState = mutableStateOf<WindowInsetsCompat?>(null)

    @JvmStatic
    fun getInsetsState(): State<WindowInsetsCompat?> = insetsState

    @JvmStatic
    fun setInsets(insets: WindowInsetsCompat?) {
        // Null clears the insets again.
        insetsState.value = insets
    }
}
