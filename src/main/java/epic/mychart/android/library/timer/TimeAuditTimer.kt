package epic.mychart.android.library.timer

/**
 * Times how long the user spends in the app for the audit; paused while another app (a browser tab) is in front.
 */
object TimeAuditTimer {
    /**
     * This is volatile so a pause made on one thread is seen by readers on other threads.
     */
    @Volatile
    var isPaused: Boolean = false
        private set

    @JvmStatic
    fun pause() {
        isPaused = true
    }
}
