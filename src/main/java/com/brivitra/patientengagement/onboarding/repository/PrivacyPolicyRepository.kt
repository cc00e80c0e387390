package com.brivitra.patientengagement.onboarding.repository

import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI

/** The privacy policy; the application says when it last changed. */
object PrivacyPolicyRepository : DocumentRepository(
    "https://patientportal.example/legal/privacy-policy",
    "PrivacyPolicyRepository#LastConsentInstant",
    { getApplicationComponentAPI()?.getPrivacyPolicyLastUpdate() }
)
