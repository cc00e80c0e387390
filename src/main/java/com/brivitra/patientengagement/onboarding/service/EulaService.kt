package com.brivitra.patientengagement.onboarding.service

import com.brivitra.patientengagement.onboarding.repository.EulaRepository
import epic.mychart.android.library.utilities.Preferences
import java.time.ZonedDateTime

/**
 * Consent to the end user licence agreement: its time, and the acceptance kept under the setting the component API
 * reads ("Preference_EULAAccepted_01").
 */
object EulaService {
    fun recordConsent() {
        EulaRepository.setLastConsentInstant(ZonedDateTime.now())
        // Both settings are written: the time for the update check, the flag for isEulaAccepted.
        Preferences.putBoolean("Preference_EULAAccepted_01", true)
    }

    /**
     * False until recordConsent has run.
     */
    fun isEulaAccepted(): Boolean = Preferences.getBoolean("Preference_EULAAccepted_01", false)
}
