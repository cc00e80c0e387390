package com.brivitra.patientengagement.core.locales

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/**
 * The language picked before login for the organization's pages.
 */
object PreloginLocaleManager {
    /**
     * Drops the picked language: the app follows the device's language again.
     */
    @JvmStatic
    fun reset() {
        // An empty list clears the app-wide override. AppCompat applies the change to running
        // activities.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }
}
