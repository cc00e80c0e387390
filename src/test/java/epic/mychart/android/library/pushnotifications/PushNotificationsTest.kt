/*
 * Tests drive CustomFcmListenerService directly, with a fresh service built by Robolectric for
 * each call, and check the stub server's PushHandler records and the notifications that get
 * posted. newToken runs after signIn because the service only enqueues a job; the driver then runs
 * that job, and the job saves the token with the server. setDetailedPush and listedStatus wrap
 * callback APIs by keeping the answer in a local variable that waitUntil polls. shown reduces a
 * posted notification to one string, so channel, title and text are all checked in a single
 * assertEquals.
 */
package epic.mychart.android.library.pushnotifications

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.pushnotifications.IEnableDetailedPushCallback
import com.brivitra.patientengagement.stubs.host.PortalDriver
import com.brivitra.patientengagement.stubs.host.PortalDriver.Companion.USERNAME
import com.brivitra.patientengagement.stubs.server.PushHandler
import com.google.firebase.messaging.RemoteMessage
import epic.mychart.android.library.accountsettings.Device
import epic.mychart.android.library.accountsettings.PushNotificationRegistrationHelper
import epic.mychart.android.library.customobjects.CustomObjectError
import epic.mychart.android.library.customobjects.CustomObjectList
import epic.mychart.android.library.general.PersonProvider
import epic.mychart.android.library.utilities.AppPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import java.security.KeyStore

/**
 * A new token handed to CustomFcmListenerService registers the device with the server; a push posts its
 * notification, a detailed one decrypted with the device's key. DetailedPushManager turns detailed push on and
 * off with the server; the device list reads it back.
 */
@RunWith(AndroidJUnit4::class)
class PushNotificationsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val driver by lazy { PortalDriver(rule) }
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val push by lazy { driver.server.getHandler(PushHandler::class.java) }

    @After
    fun stop() = driver.close()

    private fun service() = Robolectric.buildService(CustomFcmListenerService::class.java).create().get()

    /** Firebase hands the service a new token; the host runs the registration work it enqueued. @return the device id */
    private fun newToken(token: String): String {
        // Pending jobs are cleared first, so the check below sees only the job this token
        // enqueues.
        val jobs = context.getSystemService(JobScheduler::class.java).apply { cancelAll() }
        service().onNewToken(token)
        assertEquals(RegistrationIntentService::class.java.name, jobs.allPendingJobs.single().service.className)
        // Runs the registration work the service enqueued, passing the token in the extra it
        // reads.
        driver.runEnqueuedWork(RegistrationIntentService::class.java, Intent().putExtra(CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN, token))
        val id = AppPreferences.getDevice().id
        // The device id comes from the app's preferences; the wait ends once the server holds that
        // id with the new token.
        driver.waitUntil("the device saved") { push.getDevice(USERNAME, id)?.get("PNToken") == token }
        return id
    }

    private fun setDetailedPush(enable: Boolean) {
        // Stays null until a callback answers, then becomes true or false, so the wait ends on
        // either outcome and the assert tells the two apart.
        var succeeded: Boolean? = null
        getMyChartRefComponentAPI()!!.enableDetailedPush(context, PersonProvider.userContext!!, enable, object : IEnableDetailedPushCallback {
            override fun onSuccess() { succeeded = true }
            override fun onFailure() { succeeded = false }
        })
        driver.waitUntil("the detailed push save") { succeeded != null }
        assertEquals(true, succeeded)
    }

    private fun listedStatus(id: String): Device.DetailedPnStatus {
        var devices: CustomObjectList<*>? = null
        PushNotificationRegistrationHelper.listDevices(object : PushNotificationRegistrationHelper.DeviceListCallback {
            // A failed list throws instead of leaving devices null.
            override fun onError(error: CustomObjectError) = throw AssertionError("device list failed")
            override fun onDevicesLoaded(response: CustomObjectList<*>) { devices = response }
        })
        driver.waitUntil("the device list") { devices != null }
        // Exactly one listed Device must have this id; its status is what the server reports back.
        return devices!!.filterIsInstance<Device>().single { it.id == id }.detailedPnStatus
    }

    /**
     * Each call builds a new service and hands it a message carrying the given data.
     */
    private fun receive(data: Map<String, String>): Unit = service().onMessageReceived(RemoteMessage.Builder("portal").setData(data).build())

    /**
     * Puts the JSON string under the "payload" key.
     */
    private fun receive(payload: String): Unit = receive(mapOf("payload" to payload))

    /** @return the posted notification [id]: "channel|title|text" */
    private fun shown(id: Int) = context.getSystemService(NotificationManager::class.java).activeNotifications.single { it.id == id }
        .notification.let { n -> listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).joinToString("|", n.channelId + "|") { "${n.extras.getCharSequence(it)}" } }

    @Test
    fun detailedPushTurnedOnIsDecryptedAndPostedThenTurnedOff() {
        driver.signIn()
        val id = newToken("token-1")
        setDetailedPush(true)
        // Enabling detailed push has sent a public key to the server.
        assertTrue(push.getDevice(USERNAME, id)!!["PublicKey"]!!.isNotEmpty())
        assertEquals(Device.DetailedPnStatus.ON, listedStatus(id))
        receive(push.pushData(USERNAME, id, "n-1", "A1000", "You have a new message.", "Message from Dr. Lee", "Your results are in.", "epichttp://healthlinks"))
        // The notification shows the decrypted title and text, not the plain alert "You have a new
        // message.".
        assertEquals("wp_general_notification_channel|Message from Dr. Lee|Your results are in.", shown(0))
        setDetailedPush(false)
        // Turning it off is recorded on the server as "0" and comes back as OFF in the device
        // list.
        assertEquals("0", push.getDevice(USERNAME, id)!!["DetailedPNStatus"])
        assertEquals(Device.DetailedPnStatus.OFF, listedStatus(id))
    }

    /** Pushes the device can't decrypt still show their alert and say why; a "Tasks" push goes to the To Do channel. */
    @Test
    fun undecryptablePushesAndChannels() {
        val detailed = """{"customerID":"1-1-1001","notificationID":"n-9","alert":"You have a new message.","encapsulatedKey":"AAAA","ePayload":"AAAA"}"""
        receive(detailed) // no device key: every organization's detailed push failed, a new key is made
        // After the first push it couldn't open, a key exists under this alias in the Android key
        // store.
        assertTrue(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("MyChart_ServerEncryptedKey"))
        assertEquals("wp_general_notification_channel|Patient Portal|You have a new message.", shown(0))
        // Notification 50010 carries the failure text, and substringAfterLast('|') keeps only that
        // text.
        assertEquals(context.getString(R.string.wp_detailed_push_notification_failed_notification_body_all_orgs), shown(50010).substringAfterLast('|'))
        receive(detailed) // a key that doesn't open it: this organization's failed
        // The same id 50010 now carries the one-organization text.
        assertEquals(context.getString(R.string.wp_detailed_push_notification_failed_notification_body_one_org), shown(50010).substringAfterLast('|'))
        // Only "Portal#Tasks" must land on the To Do channel; "MyTasks" stays on the general
        // channel.
        for (source in listOf("Portal#Tasks", "MyTasks")) {
            receive("""{"customerID":"1-1-1001","notificationID":"n-$source","alert":"From $source","notificationSource":"$source"}""")
        }
        assertEquals("wp_todo_notification_channel|Patient Portal|From Portal#Tasks", shown(2))
        assertEquals("wp_general_notification_channel|Patient Portal|From MyTasks", shown(3))
    }
}
