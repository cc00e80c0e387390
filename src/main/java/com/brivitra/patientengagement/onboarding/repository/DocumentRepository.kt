package com.brivitra.patientengagement.onboarding.repository

import android.net.Uri
import java.time.ZonedDateTime

/**
 * A legal document the user consents to: where it is read, when it last changed (override) and when the
 * user last consented to it.
 */
open class DocumentRepository(private val uri: String) {
    private var lastUpdateInstantOverride: ZonedDateTime? = null
    private var lastConsentInstant: ZonedDateTime? = null

    fun getUri(): Uri = Uri.parse(uri)

    fun getLastUpdateInstantOverride(): ZonedDateTime? = lastUpdateInstantOverride

    fun setLastUpdateInstantOverride(value: ZonedDateTime?) {
        lastUpdateInstantOverride = value
    }

    fun getLastConsentInstant(): ZonedDateTime? = lastConsentInstant

    fun setLastConsentInstant(value: ZonedDateTime?) {
        lastConsentInstant = value
    }
}
