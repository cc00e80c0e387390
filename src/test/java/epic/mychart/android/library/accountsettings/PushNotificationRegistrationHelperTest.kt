/*
 * Signs in through PortalDriver and runs PushNotificationRegistrationHelper's calls against the
 * stub server's push handler, in this order: the registration job the login scheduled, removal of
 * the device, loading of patient preferences, and two preference saves. await turns each
 * callback-based call into a plain return value, so the test reads as a straight sequence of
 * checks.
 */
package epic.mychart.android.library.accountsettings

import android.app.Application
import android.app.job.JobScheduler
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.stubs.host.PortalDriver
import com.brivitra.patientengagement.stubs.host.PortalDriver.Companion.USERNAME
import com.brivitra.patientengagement.stubs.server.PushHandler
import com.google.firebase.messaging.FirebaseMessaging
import epic.mychart.android.library.customobjects.CustomObjectError
import epic.mychart.android.library.pushnotifications.RegistrationIntentService
import epic.mychart.android.library.utilities.AppPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * At login PushNotificationRegistrationHelper registers this device, with its messaging token, with the
 * organization's server; it removes it; the notification preferences are read and saved (an email the server can't
 * use is rejected).
 */
@RunWith(AndroidJUnit4::class)
class PushNotificationRegistrationHelperTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val driver by lazy { PortalDriver(rule) }

    @After
    fun stop() = driver.close()

    /**
     * The callback receives a setter, the driver polls until the setter has run, and the stored
     * value is returned. The setter must be given a non-null value, because null reads as not yet
     * answered. Each callback here passes a short label, so a wrong outcome shows up as a
     * mismatched label.
     */
    private fun <T> await(what: String, call: ((T) -> Unit) -> Unit): T {
        var answer: T? = null
        call { answer = it }
        driver.waitUntil(what) { answer != null }
        return answer!!
    }

    @Test
    fun registersUnregistersAndSavesPreferences() {
        driver.signIn()
        val push = driver.server.getHandler(PushHandler::class.java)
        val jobs = ApplicationProvider.getApplicationContext<Application>().getSystemService(JobScheduler::class.java)
        // single() requires exactly one pending job, the registration the login scheduled, before
        // its work is run by hand on the next line.
        assertEquals(RegistrationIntentService::class.java.name, jobs.allPendingJobs.single().service.className)
        driver.runEnqueuedWork(RegistrationIntentService::class.java) // the registration work the login enqueued
        val device = AppPreferences.getDevice()
        driver.waitUntil("the registration") { push.getDevice(USERNAME, device.id) != null }
        // The server's copy of the device must carry, under PNToken, the token that the messaging
        // library reports for this app.
        assertEquals(FirebaseMessaging.getInstance().token.result, push.getDevice(USERNAME, device.id)!!["PNToken"])
        assertEquals("removed", await("the removal") { done ->
            PushNotificationRegistrationHelper.removeDevice(device.id, device.appId, object : PushNotificationRegistrationHelper.DeviceRemoveCallback {
                override fun onError(error: CustomObjectError) = done("error")
                override fun onRemoveFailed() = done("failed")
                override fun onRemoveSucceeded() = done("removed")
            })
        })
        // After removal the user has no device ids left at all, not just this one.
        assertEquals(listOf<String>(), push.getDeviceIds(USERNAME))

        assertEquals("loaded", await("the preferences") { done ->
            PushNotificationRegistrationHelper.getPatientPreferences(object : PushNotificationRegistrationHelper.PatientPreferencesCallback {
                override fun onError(error: CustomObjectError) = done("error")
                override fun onPreferencesLoaded(response: GetPatientPreferencesResponse) = done("loaded")
            })
        })
        fun save(email: String, phone: String) = await<String>("the saved preferences") { done ->
            PushNotificationRegistrationHelper.savePreferencesReview(email, phone, object : PushNotificationRegistrationHelper.NotificationPreferencesCallback {
                override fun onError(error: CustomObjectError) = done("error")
                override fun onPreferencesSaved(isSmsChecked: Boolean, isSmtpChecked: Boolean, userOptedOut: Boolean) =
                    done("sms $isSmsChecked, email $isSmtpChecked, opted out $userOptedOut")
                override fun onPreferencesRejected(changesRejected: Boolean) = done("rejected $changesRejected")
            })
        }
        // A usable email with an empty phone saves with SMS off, email on and no opt-out. A
        // malformed email is refused with changesRejected true.
        assertEquals("sms false, email true, opted out false", save("pat@example.org", ""))
        assertEquals("rejected true", save("pat@", "555-0100"))
    }
}
