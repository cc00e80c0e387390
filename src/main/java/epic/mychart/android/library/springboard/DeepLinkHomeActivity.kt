package epic.mychart.android.library.springboard

import android.os.Bundle
import androidx.core.content.IntentCompat
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.general.CoreActivity
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.DeepLinkManager

/**
 * Opens the main screen and carries out the deep link it was started with (EXTRA_DEEP_LINK) on top of it.
 */
class DeepLinkHomeActivity : CoreActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on first creation. A recreated instance must not start the main screen
        // and run the link a second time.
        if (savedInstanceState == null) {
            // The main screen is started first so the link's screen opens on top of it.
            startActivity(MyChartManager.getMainActivityIntentInternal(this))
            // A missing link, or one of the wrong type, leaves just the main screen.
            IntentCompat.getSerializableExtra(intent, EXTRA_DEEP_LINK, IDeepLink::class.java)?.let { DeepLinkManager.executeLink(this, it) }
        }
        // This always finishes; the activity shows nothing of its own.
        finish()
    }

    companion object {
        const val EXTRA_DEEP_LINK = "DeepLinkHomeActivity#EXTRA_DEEP_LINK"
    }
}
