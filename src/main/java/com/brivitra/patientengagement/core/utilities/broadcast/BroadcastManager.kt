/*
 * Sending pins each intent to the app's own package, so only its receivers match it. Registering
 * goes through ContextCompat with RECEIVER_NOT_EXPORTED, so other apps cannot deliver to these
 * receivers. The many send and register overloads are aliases that funnel into two sending methods
 * and two registering methods, so changing those changes every path. A receiver must be
 * unregistered on the same context it was registered with.
 */
package com.brivitra.patientengagement.core.utilities.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat

/**
 * Broadcasts within the app: sent to this package only, received by receivers that are not exported.
 */
object BroadcastManager {
    @JvmStatic
    fun sendBroadcast(context: Context, action: String) {
        sendBroadcast(context, Intent(action))
    }

    @JvmStatic
    fun sendBroadcast(context: Context, intent: Intent) {
        // setPackage changes and returns the caller's own intent, so the intent passed in keeps
        // this package afterwards.
        context.sendBroadcast(intent.setPackage(context.packageName))
    }

    /** The app's broadcasts are local to it: the same as [sendBroadcast]. */
    @JvmStatic
    fun sendLocalBroadcast(context: Context, action: String) = sendBroadcast(context, action)

    @JvmStatic
    fun sendLocalBroadcast(context: Context, intent: Intent) = sendBroadcast(context, intent)

    @JvmStatic
    fun sendLocalBroadcastIntent(context: Context, intent: Intent) = sendBroadcast(context, intent)

    @JvmStatic
    fun registerReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Registers [receiver] for the one [action].
     */
    @JvmStatic
    fun registerReceiver(context: Context, receiver: BroadcastReceiver, action: String) {
        registerReceiver(context, receiver, IntentFilter(action))
    }

    @JvmStatic
    fun registerReceiverWithFilter(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) = registerReceiver(context, receiver, filter)

    @JvmStatic
    fun registerReceiverForAction(context: Context, receiver: BroadcastReceiver, action: String) = registerReceiver(context, receiver, action)

    @JvmStatic
    fun register(context: Context, receiver: BroadcastReceiver, action: String) = registerReceiver(context, receiver, action)

    @JvmStatic
    fun unregister(context: Context, receiver: BroadcastReceiver?) = unregisterReceiver(context, receiver)

    @JvmStatic
    fun unregisterReceiver(context: Context, receiver: BroadcastReceiver?) {
        // A null receiver is ignored, but unregistering one that is not registered makes the
        // platform throw IllegalArgumentException.
        receiver?.let { context.unregisterReceiver(it) }
    }
}
