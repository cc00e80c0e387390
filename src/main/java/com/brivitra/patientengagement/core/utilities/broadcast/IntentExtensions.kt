package com.brivitra.patientengagement.core.utilities.broadcast

import android.content.Intent
import android.content.IntentFilter

/**
 * @return the intent's action, or null when there is no intent
 */
fun Intent?.getActionSafely(): String? = this?.action

/**
 * @return a filter for each of the [actions]
 */
fun createIntentFilter(vararg actions: String): IntentFilter = IntentFilter().apply { actions.forEach { addAction(it) } }
