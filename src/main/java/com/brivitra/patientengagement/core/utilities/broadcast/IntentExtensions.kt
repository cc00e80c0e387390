package com.brivitra.patientengagement.core.utilities.broadcast

import android.content.Intent

/**
 * @return the intent's action, or null when there is no intent
 */
fun Intent?.getActionSafely(): String? = this?.action
