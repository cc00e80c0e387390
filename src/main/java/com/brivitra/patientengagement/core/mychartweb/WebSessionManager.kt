package com.brivitra.patientengagement.core.mychartweb

import android.content.Context
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.UserContext

/**
 * Whether web pages are opened through a web session (the application's web-session setting), and the web
 * session on the organization's server opened for the session's user.
 */
object WebSessionManager {
    /** What the open web session was opened for, null when none is open */
    private var sessionArgs: MyChartWebArgs? = null

    /**
     * False when no application component is registered.
     */
    fun isWebSessionEnabled(): Boolean = getApplicationComponentAPI()?.isWebSessionToolOn() == true

    /**
     * Renews the open web session with the server.
     * @return false when none is open or the server no longer accepts it
     */
    suspend fun refreshExistingSession(): Boolean {
        val args = sessionArgs ?: return false
        return WebSessionWebServiceAPI.getLoginTokenAsync(args) != null
    }

    /** Opens a web session for the user, acting for the patient of [patientContext] when given. */
    suspend fun startSession(context: Context, userContext: UserContext, patientContext: PatientContext?) {
        // The session is always opened on "home" with no query parameters.
        val args = MyChartWebArgs(userContext, patientContext, "home", null)
        // A failed token request clears any session opened earlier rather than keeping it.
        sessionArgs = if (WebSessionWebServiceAPI.getLoginTokenAsync(args) != null) args else null
    }
}
