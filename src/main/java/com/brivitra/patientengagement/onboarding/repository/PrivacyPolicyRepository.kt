package com.brivitra.patientengagement.onboarding.repository

/** The privacy policy. */
object PrivacyPolicyRepository : DocumentRepository("https://patientportal.example/legal/privacy-policy")
