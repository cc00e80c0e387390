package com.brivitra.patientengagement.onboarding.repository

/** The end user licence agreement. */
object EulaRepository : DocumentRepository("https://patientportal.example/legal/eula", "EulaRepository#LastConsentInstant")
