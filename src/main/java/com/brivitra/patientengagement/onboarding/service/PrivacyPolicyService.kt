/*
 * Records privacy policy consent as the current time, which PrivacyPolicyRepository stores in the
 * app's settings.
 */
package com.brivitra.patientengagement.onboarding.service

import com.brivitra.patientengagement.onboarding.repository.PrivacyPolicyRepository
import java.time.ZonedDateTime

/**
 * Consent to the privacy policy.
 */
object PrivacyPolicyService {
    fun recordConsent() {
        PrivacyPolicyRepository.setLastConsentInstant(ZonedDateTime.now())
    }
}
