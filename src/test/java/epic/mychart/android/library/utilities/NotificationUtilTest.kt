/*
 * Posts each kind of notification that NotificationUtil builds on the Robolectric application
 * context. It then finds each one among NotificationManager's active notifications by its exact
 * text and checks its title, channel and tap target. Every tap passes through
 * NotificationActivity. tapOf reads the saved intent of the notification's PendingIntent, unwraps
 * the launch intent carried in an extra when there is one, and sums it up as a class name followed
 * by the sorted suffixes of the extra keys. A second test signs in and recreates the video visit
 * waiting room.
 */
package epic.mychart.android.library.utilities

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.IntentCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.stubs.host.PortalDriver
import epic.mychart.android.library.R
import epic.mychart.android.library.appointments.Models.Appointment
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.pushnotifications.NotificationActivity
import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The notification channels, and each kind of notification NotificationUtil posts: title, text, what a tap opens. */
@RunWith(AndroidJUnit4::class)
class NotificationUtilTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = context.getSystemService(NotificationManager::class.java)
    private val app = MyChartManager.getApplicationName(context)
    /**
     * This is the extra under which NotificationActivity's intent carries the intent to forward.
     * When it is absent, tapOf describes the NotificationActivity intent itself, as for the action
     * and error taps below.
     */
    private val LAUNCH = "epic.mychart.android.library.utilities.NotificationUtil#launchintent"

    /** What the tap (or the action) opens through NotificationActivity: the screen and the names of its extras. */
    private fun tapOf(n: Notification, action: Int = -1): String {
        // An action below zero reads the content intent; otherwise it reads the PendingIntent at
        // that action index.
        val intent = shadowOf(if (action < 0) n.contentIntent else n.actions[action].actionIntent).savedIntent
        assertEquals(NotificationActivity::class.java.name, intent.component!!.className)
        val target = IntentCompat.getParcelableExtra(intent, LAUNCH, Intent::class.java) ?: intent
        // Keys are cut after their last '#'. An intent to HealthLinksActivity with no extras gives
        // just HealthLinksActivity, while keys ending in #action and #orgid give
        // "NotificationActivity action orgid".
        return (listOf(target.component!!.className.substringAfterLast('.')) +
            target.extras?.keySet().orEmpty().map { it.substringAfterLast('#') }.sorted()).joinToString(" ")
    }

    /**
     * single() fails unless exactly one active notification has this text, so each post below
     * needs a distinct text.
     */
    private fun posted(text: String) = manager.activeNotifications.map { it.notification }
        .single { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == text }

    @Test
    fun channelsAndEachKindOfNotification() {
        NotificationUtil.showHealthLinks(context, "Sync failed", "1001")
        NotificationUtil.showNotificationWithActions(context, "New reading", "1001", mapOf("epichttp://healthlinks" to "Open"))
        NotificationUtil.showApplicationErrorNotification(context, NotificationUtil.ensureTodoChannel(context), "App error", "1001")
        NotificationUtil.showCommunityUpdateNotification(context, "Riverside", "Lakeside", "", "1001", "A1000", "epichttp://communitymanagelinked")
        val appointment = Appointment().apply { readElement("Csn", "7001"); readElement("OrganizationId", "1001") }
        NotificationUtil.showVideoVisitWaitingRoomNotification(context, appointment)

        posted("Sync failed").let {
            assertEquals(app, it.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
            assertEquals("wp_health_data_notification_channel", it.channelId)
            assertEquals("HealthLinksActivity", tapOf(it))
        }
        posted("New reading").let {
            assertEquals("Open", it.actions.single().title)
            assertEquals("NotificationActivity action orgid", tapOf(it, 0))
        }
        assertEquals("NotificationActivity ApplicationError orgid", tapOf(posted("App error")))
        // The community update's text is the formatted resource, so the same four arguments are
        // needed to match it exactly.
        posted(context.getString(R.string.wp_community_update_complete_notification_title, "Riverside", "Lakeside", "1001",
            context.getString(R.string.wp_community_tap_view_view_message))).let { assertEquals("wp_general_notification_channel", it.channelId) }
        posted(context.getString(R.string.wp_videovisit_waitroom_backgroundmsg)).let {
            assertEquals("wp_video_visit_notification_channel", it.channelId)
            // Only the class is checked here; the extra names that follow it are left open.
            assertTrue(tapOf(it).startsWith(TelehealthWaitingRoomActivity::class.java.simpleName))
        }
        // The notifications of organization 1001 are grouped under one summary.
        val summary = manager.activeNotifications.single { it.id == 61002 }.notification
        assertEquals(Notification.FLAG_GROUP_SUMMARY, summary.flags and Notification.FLAG_GROUP_SUMMARY)

        NotificationUtil.ensureArrivalChannel(context)
        NotificationUtil.ensureBluetoothChannel(context)
        // removeSurrounding strips both the wp_ prefix and the channel suffix, so
        // wp_general_notification_channel becomes general. The six ids are the channels the posts
        // created plus the two ensured just above.
        assertEquals(listOf("appt_arrival", "bluetooth", "general", "health_data", "todo", "video_visit"),
            manager.notificationChannels.map { it.id.removeSurrounding("wp_", "_notification_channel") }.sorted())
    }

    /** The waiting room a video visit notification opens keeps its page when the screen is recreated, as on a rotation. */
    @Test
    fun waitingRoomKeepsItsPageOnRotation() {
        // use closes the driver when the block ends, even when an assertion fails.
        PortalDriver(rule).use { driver ->
            driver.signIn()
            val appointment = Appointment().apply { readElement("Csn", "7001") }
            // setup() takes the activity to resumed, and recreate() destroys and rebuilds it as a
            // configuration change does.
            val room = Robolectric.buildActivity(TelehealthWaitingRoomActivity::class.java,
                TelehealthWaitingRoomActivity.makeIntent(context, appointment)).setup().recreate()
            // single() fails if recreation left no web fragment or added a second one. A view with
            // a parent shows that the kept fragment is attached.
            val page = room.get().supportFragmentManager.fragments.filterIsInstance<MyChartWebViewFragment>().single()
            assertTrue(page.view?.parent != null)
            room.pause().stop().destroy()
        }
    }
}
