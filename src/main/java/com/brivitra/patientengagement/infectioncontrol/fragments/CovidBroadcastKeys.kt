package com.brivitra.patientengagement.infectioncontrol.fragments

/**
 * Broadcast actions of the COVID-19 onboarding.
 */
object CovidBroadcastKeys {
    /** Sent when the user enabled the COVID-19 feature at the end of its onboarding. */
    const val ENABLE_COVID_19_COMPLETE = "com.brivitra.patientengagement.infectioncontrol.broadcast.ENABLE_COVID_19_COMPLETE"
}
