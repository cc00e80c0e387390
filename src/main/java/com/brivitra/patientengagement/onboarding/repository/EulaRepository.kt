package com.brivitra.patientengagement.onboarding.repository

import android.net.Uri
import java.time.ZonedDateTime

/**
 * The end user licence agreement: where it is read, when it last changed (override) and when the user
 * last consented to it.
 */
object EulaRepository {
    private var lastUpdateInstantOverride: ZonedDateTime? = null
    private var lastConsentInstant: ZonedDateTime? = null

    fun getUri(): Uri = Uri.parse("https://patientportal.example/legal/eula")

    fun getLastUpdateInstantOverride(): ZonedDateTime? = lastUpdateInstantOverride

    fun setLastUpdateInstantOverride(value: ZonedDateTime?) {
        lastUpdateInstantOverride = value
    }

    fun getLastConsentInstant(): ZonedDateTime? = lastConsentInstant

    fun setLastConsentInstant(value: ZonedDateTime?) {
        lastConsentInstant = value
    }
}
