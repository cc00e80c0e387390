package com.brivitra.patientengagement.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.core.content.IntentCompat
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.onboarding.repository.EulaRepository
import com.brivitra.patientengagement.onboarding.repository.PrivacyPolicyRepository
import java.time.ZonedDateTime

/**
 * The key is private to this file, so documentUpdateIntent is the only way to build an intent
 * carrying the mode.
 */
private const val EXTRA_MODE = "DocumentUpdateActivity#EXTRA_MODE"

/**
 * Asks the user to consent again to the legal documents that changed since their last consent;
 * finishes with RESULT_OK once they did.
 */
class DocumentUpdateActivity : CoreActivity() {
    enum class DocumentUpdateMode {
        EULA,
        PRIVACY_POLICY,
        EULA_AND_PRIVACY_POLICY;

        /**
         * EULA_AND_PRIVACY_POLICY is true for both checks.
         */
        fun isEula(): Boolean = this != PRIVACY_POLICY

        fun isPrivacyPolicy(): Boolean = this != EULA
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the activity is started without the mode extra; start it through
        // documentUpdateIntent.
        val mode = IntentCompat.getSerializableExtra(intent, EXTRA_MODE, DocumentUpdateMode::class.java)!!
        setContent { DocumentUpdateContent(mode, this)() }
    }
}

/**
 * An intent for [DocumentUpdateActivity] when the EULA or the privacy policy was updated after the
 * user's last consent to it, else null.
 */
suspend fun documentUpdateIntent(context: Context): Intent? {
    val eula = isUpdatedSinceConsent(EulaRepository.getLastUpdateInstantOverride(), EulaRepository.getLastConsentInstant())
    val privacyPolicy = isUpdatedSinceConsent(PrivacyPolicyRepository.getLastUpdateInstantOverride(), PrivacyPolicyRepository.getLastConsentInstant())
    // Both documents changed gives the combined mode. Neither changed gives null, and no activity
    // is started.
    val mode = when {
        eula && privacyPolicy -> DocumentUpdateActivity.DocumentUpdateMode.EULA_AND_PRIVACY_POLICY
        eula -> DocumentUpdateActivity.DocumentUpdateMode.EULA
        privacyPolicy -> DocumentUpdateActivity.DocumentUpdateMode.PRIVACY_POLICY
        else -> return null
    }
    return Intent(context, DocumentUpdateActivity::class.java).putExtra(EXTRA_MODE, mode)
}

/**
 * With no update time a document never counts as changed. It does count when there is no consent
 * yet or the consent is earlier than the update; equal times do not count.
 */
private fun isUpdatedSinceConsent(lastUpdate: ZonedDateTime?, lastConsent: ZonedDateTime?): Boolean =
    lastUpdate != null && (lastConsent == null || lastConsent.isBefore(lastUpdate))
