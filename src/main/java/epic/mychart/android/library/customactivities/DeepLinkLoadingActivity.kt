/*
 * Shows a centred spinner while one patient's features finish loading, then broadcasts
 * "executePendedDeepLink" and finishes. The load status is checked once at creation and again on
 * each "patientAccessesUpdated" broadcast. A timer set to the intent's timeout triggers the same
 * finish regardless of the status. Callers start the activity through createIntent, which supplies
 * the account id and the timeout.
 */
package epic.mychart.android.library.customactivities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.FeatureLoadStatus
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.general.PersonProvider

/**
 * Shows a spinner while the features (security) of a patient are still loading after login, then tells the
 * deep-link engine ("executePendedDeepLink") to carry out the link that waits for them. After the timeout it
 * tells it anyway.
 */
class DeepLinkLoadingActivity : CoreActivity() {
    /**
     * The handler runs on the main looper, so the timeout fires on the UI thread; onDestroy
     * removes its pending callback.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by the first finishLoading call, so the broadcast goes out only once even when the
     * receiver, the first check and the timeout all arrive.
     */
    private var done = false

    private val accessesReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            finishWhenLoaded()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { addView(ProgressBar(context), FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER)) })
        // The receiver is registered before the first status check, so an update that lands right
        // after that check is still heard.
        BroadcastManager.registerReceiver(this, accessesReceiver, IntentFilter(ACTION_PATIENT_ACCESSES_UPDATED))
        // Without a timeout extra the delay is 0, so the finish runs right after creation. For
        // example, createIntent(context, id, 5000) waits at most five seconds.
        handler.postDelayed({ finishLoading() }, intent.getIntExtra(EXTRA_TIMEOUT, 0).toLong())
        // If the features are already loaded, the activity finishes at once without waiting for a
        // broadcast.
        finishWhenLoaded()
    }

    override fun onDestroy() {
        // Removing the timer stops a later broadcast once the activity is gone, for example after
        // a back press.
        handler.removeCallbacksAndMessages(null)
        BroadcastManager.unregisterReceiver(this, accessesReceiver)
        super.onDestroy()
    }

    private fun finishWhenLoaded() {
        // A missing account id is looked up as an empty string.
        val status = PersonProvider.getFeatureLoadStatus(intent.getStringExtra(EXTRA_ACCOUNT_ID) ?: "")
        // Any status other than LOADING or PARTIALLY_LOADED counts as finished.
        if (status != FeatureLoadStatus.LOADING && status != FeatureLoadStatus.PARTIALLY_LOADED) {
            finishLoading()
        }
    }

    private fun finishLoading() {
        // A second caller returns here, for example the timeout firing after an update broadcast
        // has already finished the activity.
        if (done) {
            return
        }
        done = true
        BroadcastManager.sendBroadcast(this, ACTION_EXECUTE_PENDED_DEEP_LINK)
        finish()
    }

    companion object {
        private const val EXTRA_ACCOUNT_ID = "DeepLinkLoadingActivity#accountId"
        private const val EXTRA_TIMEOUT = "DeepLinkLoadingActivity#timeout"
        private const val ACTION_EXECUTE_PENDED_DEEP_LINK = "executePendedDeepLink"
        private const val ACTION_PATIENT_ACCESSES_UPDATED = "patientAccessesUpdated"

        /**
         * @param accountId the patient whose features the link waits for
         * @param timeoutMillis how long to wait at most
         */
        @JvmStatic
        fun createIntent(context: Context, accountId: String, timeoutMillis: Int): Intent {
            // The timeout is stored as an Int extra, matching the getIntExtra read in onCreate.
            return Intent(context, DeepLinkLoadingActivity::class.java)
                .putExtra(EXTRA_ACCOUNT_ID, accountId)
                .putExtra(EXTRA_TIMEOUT, timeoutMillis)
        }
    }
}
