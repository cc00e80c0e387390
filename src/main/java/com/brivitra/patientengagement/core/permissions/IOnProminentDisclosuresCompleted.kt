package com.brivitra.patientengagement.core.permissions

/**
 * The user's answer to a prominent disclosure shown before runtime permissions are asked for.
 */
interface IOnProminentDisclosuresCompleted {
    fun onAccepted()

    fun onDeclined()
}
