/*
 * Follows a push notification from arrival to its deep link. The device is registered, the user
 * logs out, the stub server builds the message data, and the messaging service posts a
 * notification. Tapping that notification while signed out then leads through login to the link's
 * screen.
 */
package epic.mychart.android.library.deeplink

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.stubs.host.PortalDriver
import com.brivitra.patientengagement.stubs.host.PortalDriver.Companion.USERNAME
import com.brivitra.patientengagement.stubs.server.PushHandler
import com.google.firebase.messaging.RemoteMessage
import epic.mychart.android.library.accountsettings.PushNotificationRegistrationHelper
import epic.mychart.android.library.externalaccounts.shared.healthlinks.HealthLinksActivity
import epic.mychart.android.library.pushnotifications.CustomFcmListenerService
import epic.mychart.android.library.utilities.AppPreferences
import epic.mychart.android.library.utilities.IntentLauncher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A push tapped while signed out opens, after login, the link the loader fetches from the server's details. */
@RunWith(AndroidJUnit4::class)
class PushNotificationDeepLinkLoaderTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val driver by lazy { PortalDriver(rule) }
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = driver.close()

    @Test
    fun tappedPushOpensItsLinkAfterLogin() {
        driver.signIn()
        val push = driver.server.getHandler(PushHandler::class.java)
        val id = AppPreferences.getDevice().id
        // Registers the device directly with the helper and waits until the server holds it, so
        // the push below goes to a device the server knows.
        PushNotificationRegistrationHelper.saveDevice(AppPreferences.getDevice(), false, null)
        driver.waitUntil("the device registered") { push.getDevice(USERNAME, id) != null }
        IntentLauncher.logout(driver.activity)
        // Drains the queue of started activities, so the final check only sees activities started
        // after the notification is tapped.
        while (shadowOf(context).nextStartedActivity != null) continue

        val data = push.pushData(USERNAME, id, "n-2", "A1000", "A new test result is ready.", null, null, "epichttp://healthlinks")
        // Robolectric builds and creates the service, and the test hands it the message directly,
        // as the messaging library would deliver it.
        Robolectric.buildService(CustomFcmListenerService::class.java).create().get().onMessageReceived(RemoteMessage.Builder("portal").setData(data).build())
        val posted = context.getSystemService(NotificationManager::class.java).activeNotifications.single().notification
        assertEquals("A new test result is ready.", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // savedIntent is the intent inside the notification's PendingIntent, so launching it has
        // the same effect as tapping the notification.
        driver.launch(shadowOf(posted.contentIntent).savedIntent)
        driver.next("the login screen")
        val afterLogin = driver.logIn() // the link's screen, started last, may be the one brought up
        driver.waitUntil("the push's link") {
            // The sequence pulls started activities until the queue is empty, so each poll
            // consumes what it has seen; any() stops at the first HealthLinksActivity.
            afterLogin is HealthLinksActivity || generateSequence { shadowOf(context).nextStartedActivity }.any { it.component?.className == HealthLinksActivity::class.java.name }
        }
    }
}
