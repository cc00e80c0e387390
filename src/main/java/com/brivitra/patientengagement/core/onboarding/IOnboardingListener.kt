package com.brivitra.patientengagement.core.onboarding

/**
 * Told when an onboarding flow ends.
 */
interface IOnboardingListener {
    fun onOnboardingComplete(isComplete: Boolean)
}
