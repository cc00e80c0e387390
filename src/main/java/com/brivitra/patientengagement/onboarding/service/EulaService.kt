package com.brivitra.patientengagement.onboarding.service

import com.brivitra.patientengagement.onboarding.repository.EulaRepository
import java.time.ZonedDateTime

/**
 * Consent to the end user licence agreement.
 */
object EulaService {
    fun recordConsent() {
        EulaRepository.setLastConsentInstant(ZonedDateTime.now())
    }

    fun isEulaAccepted(): Boolean = EulaRepository.getLastConsentInstant() != null
}
