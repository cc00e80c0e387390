package com.brivitra.patientengagement.onboarding.repository

import android.net.Uri
import epic.mychart.android.library.utilities.Preferences
import java.time.ZonedDateTime

/**
 * A legal document the user consents to: where it is read, when it last changed (the override, else what
 * [lastUpdate] says) and when the user last consented to it (kept in the app's settings under [consentKey]).
 */
open class DocumentRepository(
    private val uri: String,
    private val consentKey: String,
    private val lastUpdate: () -> ZonedDateTime? = { null }
) {
    private var lastUpdateInstantOverride: ZonedDateTime? = null

    fun getUri(): Uri = Uri.parse(uri)

    // A set override always wins over lastUpdate; setting it to null falls back to lastUpdate.
    fun getLastUpdateInstantOverride(): ZonedDateTime? = lastUpdateInstantOverride ?: lastUpdate()

    fun setLastUpdateInstantOverride(value: ZonedDateTime?) {
        lastUpdateInstantOverride = value
    }

    // Stored as ZonedDateTime.toString() text and read back with parse, so both sides must keep
    // that format.
    fun getLastConsentInstant(): ZonedDateTime? = Preferences.getString(consentKey)?.let { ZonedDateTime.parse(it) }

    fun setLastConsentInstant(value: ZonedDateTime?) {
        // Null removes the setting, so getLastConsentInstant returns null again.
        if (value == null) Preferences.remove(consentKey) else Preferences.putString(consentKey, value.toString())
    }
}
