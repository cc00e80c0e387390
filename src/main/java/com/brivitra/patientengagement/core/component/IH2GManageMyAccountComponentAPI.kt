package com.brivitra.patientengagement.core.component

import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.core.session.PatientContext

/**
 * The user's linked accounts at other organizations (key HappyTogether).
 */
interface IH2GManageMyAccountComponentAPI : IComponentAPI {
    /**
     * Where the linked-accounts update is started from.
     */
    enum class CommunityUpdateContext(val value: Int) {
        /**
         * Each entry carries its own int value, apart from its ordinal, so a new entry needs a
         * value of its own.
         */
        MANAGEMYACCOUNT(1)
    }

    fun refreshCommunity(context: Context)

    fun setCommunityUserName(communityUserName: String?)

    fun isCommunityEnabled(): Boolean

    fun hasCommunityAccounts(): Boolean

    /**
     * The patient, the update context and the result may all be null.
     */
    fun getCommunityUpdateIntent(patientContext: PatientContext?, context: Context, updateContext: CommunityUpdateContext?): Intent?
}
