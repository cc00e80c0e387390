/*
 * Builds the intent that opens the compose-message screen for a patient.
 */
package com.brivitra.patientengagement.core.component

import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.core.session.PatientContext

/**
 * The app's own message screens (key NativeMessages).
 */
interface INativeMessagesComponentAPI : IComponentAPI {
    /**
     * Every argument except the context may be null, and so may the returned intent.
     */
    fun getComposeMessageIntent(patientContext: PatientContext?, context: Context, messageProvider: IMessagingComponentAPI.IMessageProvider?): Intent?
}
