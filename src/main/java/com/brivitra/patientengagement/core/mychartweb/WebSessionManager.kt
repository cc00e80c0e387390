package com.brivitra.patientengagement.core.mychartweb

import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI

/**
 * Whether web pages are opened through a web session (the application's web-session setting).
 */
object WebSessionManager {
    fun isWebSessionEnabled(): Boolean = getApplicationComponentAPI()?.isWebSessionToolOn() == true
}
