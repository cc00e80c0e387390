package com.brivitra.patientengagement.core.pushnotifications

/**
 * Result of turning detailed push notifications on with the server.
 */
interface IEnableDetailedPushCallback {
    /**
     * Called once the server has turned detailed push on.
     */
    fun onSuccess()

    /**
     * Called when turning it on did not succeed.
     */
    fun onFailure()
}
