/*
 * Exercises the Health Links screen against the shadowed Health Connect and Google Sign-In and the
 * driver's account and Google Fit servers. Each test links a source through the screen's buttons
 * and the shadows' permission or sign-in answers. It then checks the sync job the screen leaves
 * pending in JobScheduler, the rows uploaded to the server link, and what remains after unlinking.
 * The job is found by its service class. Its extras, under a shared key prefix, carry the enabled
 * and disabled rows and the link id. confirm accepts the confirmation dialogs that the unlink
 * actions show.
 */
package epic.mychart.android.library.externalaccounts.shared.healthlinks

import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.stubs.googlefit.ShadowGoogleSignIn
import com.brivitra.patientengagement.stubs.healthconnect.ShadowHealthConnectClient
import com.brivitra.patientengagement.stubs.host.PortalDriver
import com.brivitra.patientengagement.stubs.server.ExternalAccountHandler
import com.brivitra.patientengagement.stubs.server.GoogleFitHandler
import com.google.android.gms.auth.api.signin.GoogleSignIn
import epic.mychart.android.library.R
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataSyncService
import epic.mychart.android.library.externalaccounts.shared.supportclasses.HealthReadingMapper
import epic.mychart.android.library.utilities.AppPreferences
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

/** Health Links, opened by a Health Links link as the app opens it: link Health Connect or Google Fit, rows, Wi-Fi only, sync now, unlink. */
@RunWith(AndroidJUnit4::class)
class HealthLinksActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val driver by lazy { PortalDriver(rule) }
    /**
     * A getter, so each use reads the handler from the driver's current server.
     */
    private val accounts get() = driver.server.getHandler(ExternalAccountHandler::class.java)

    @After
    fun stop() = driver.close()

    /**
     * singleOrNull gives null for no job and also for more than one, so null stands for unlinked
     * only while at most one sync job exists.
     */
    private fun job(activity: Activity): JobInfo? = activity.getSystemService(JobScheduler::class.java)!!.allPendingJobs
        .singleOrNull { it.service.className == HealthDataSyncService::class.java.name } // not the login's push registration

    @Test
    fun linkSyncWifiAndUnlink() {
        // 8:00 yesterday in the local zone is in the past at whatever hour the test runs.
        val yesterday = LocalDate.now().minusDays(1).atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant() // always past
        // Each walk lasts 600 seconds and starts and ends in UTC.
        fun walk(start: Instant, count: Long) = StepsRecord(start, ZoneOffset.UTC, start.plusSeconds(600), ZoneOffset.UTC, count, Metadata.manualEntry())
        runBlocking {
            // A weight one hour ago, two walks an hour apart two days back, and one walk
            // yesterday.
            ShadowHealthConnectClient.client.fake.insertRecords(listOf(WeightRecord(Instant.now().minusSeconds(3600), ZoneOffset.UTC, Mass.kilograms(80.0), Metadata.manualEntry()),
                walk(yesterday.minus(1, ChronoUnit.DAYS), 1000), walk(yesterday.minus(1, ChronoUnit.DAYS).plusSeconds(3600), 500), walk(yesterday, 700)))
        }
        // Another device already holds the Health Connect source on this link, so the phone is
        // added beside it.
        accounts.linkDevice(PortalDriver.USERNAME, 0, "HealthConnect", "tablet-1", "Tablet", "tablet-1")
        val links = driver.openHealthLinks()
        links.findViewById<View>(R.id.wp_link_health_connect_button).performClick()
        driver.idle()
        ShadowHealthConnectClient.answerPermissionRequest(links, setOf(HealthPermission.getReadPermission(WeightRecord::class), HealthPermission.getReadPermission(StepsRecord::class)))
        driver.waitUntil("the link", 5000) { job(links) != null }
        val link = accounts.getLink(PortalDriver.USERNAME, 0)
        // The phone's own id, from AppPreferences, follows the device linked before it.
        assertEquals(listOf("tablet-1", AppPreferences.id()), devices(link))
        val prefix = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#"
        // Two read permissions granted give two enabled rows; sorted because the order in the
        // extras is not asserted.
        assertEquals(listOf(32001, 32018), job(links)!!.extras.getIntArray(prefix + "enabledrows")!!.sorted())
        assertEquals(link.id, job(links)!!.extras.getString(prefix + "linkedid"))

        // Turning Wi-Fi only off reschedules the job to run on any network.
        links.findViewById<View>(R.id.wp_data_switch_container).performClick()
        driver.idle()
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job(links)!!.networkType)

        shadowOf(links).clickMenuItem(R.id.wp_health_links_sync_now)
        driver.waitUntil("the readings", 5000) { link.readings["HealthConnect"]?.size() == 3 }
        // The two walks two days back, 1000 and 500 steps, arrive as one 1500.0 row, and
        // yesterday's walk as 700.0. The weight is compared on its first six characters. sortedBy
        // is stable, so the two step rows keep the server's order.
        assertEquals(listOf("32001" to "176.36", "32018" to "1500.0", "32018" to "700.0"), link.readings["HealthConnect"]!!.map { it.asJsonObject }
            .map { it.get("DataType").asString to it.get("Value").asString.take(6) }.sortedBy { it.first })

        links.findViewById<View>(R.id.wp_health_links_disconnect_button).performClick()
        confirm()
        // Disconnect removes the sync job and the phone's device from the link, but tablet-1
        // stays.
        driver.waitUntil("the unlink", 5000) { job(links) == null && devices(link) == listOf("tablet-1") }
        assertEquals(View.VISIBLE, links.findViewById<View>(R.id.wp_link_health_connect_button).visibility)

        // This button removes the device still left on the link, here tablet-1.
        links.findViewById<View>(R.id.wp_health_links_unlink_device_button).performClick()
        confirm()
        driver.waitUntil("the device unlinked", 5000) { devices(link).isEmpty() }
    }

    /** Refused: Health Connect grants nothing; the user is told, and no data type is synced. */
    @Test
    fun refusingEveryPermissionSyncsNothing() {
        val links = driver.openHealthLinks()
        links.findViewById<View>(R.id.wp_link_health_connect_button).performClick()
        driver.idle()
        // An empty set grants nothing.
        ShadowHealthConnectClient.answerPermissionRequest(links, emptySet())
        driver.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The message is formatted with the source name and the label of the launch button.
        assertEquals(links.getString(R.string.wp_health_links_permissions_denied_message, "Health Connect", links.getString(R.string.wp_launch_health_connect_button)),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.dismiss()
        // A job is scheduled even though nothing was granted.
        driver.waitUntil("the answer", 5000) { job(links) != null }
        val prefix = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#"
        // Without grants there is no enabled-rows entry at all, and 32001 is among the disabled
        // rows.
        assertEquals(null, job(links)!!.extras.getIntArray(prefix + "enabledrows"))
        assertEquals(true, job(links)!!.extras.getIntArray(prefix + "disabledrows")!!.contains(32001))
    }

    /** Google Fit (no Health Connect): a refused sign-in links nothing; signed in, the Fit data sets are uploaded; unlink. */
    @Test
    fun linkGoogleFitSyncAndUnlink() {
        // With Health Connect unavailable the screen offers Google Fit.
        ShadowHealthConnectClient.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE
        val links = driver.openHealthLinks()
        val fit = links.findViewById<View>(R.id.wp_google_fit_connection_container)
        fit.performClick()
        ShadowGoogleSignIn.answerSignIn(links, false)
        driver.idle()
        // A refused sign-in leaves no job and no server link, and the Google Fit option stays
        // shown.
        assertEquals(listOf(null, null, true), listOf(job(links), accounts.getLink(PortalDriver.USERNAME, 0), fit.isShown))

        fit.performClick()
        ShadowGoogleSignIn.answerSignIn(links, true)
        driver.waitUntil("the link", 5000) { job(links) != null }
        // A data point one minute old, int value 1200, for the signed-in account under the data
        // source that the mapper gives for row 32018.
        driver.server.getHandler(GoogleFitHandler::class.java).addDataPoint(GoogleSignIn.getLastSignedInAccount(links)!!.email,
            HealthReadingMapper.getDataSourceId(32018), System.currentTimeMillis() - 60_000, "intVal", 1200)
        shadowOf(links).clickMenuItem(R.id.wp_health_links_sync_now)
        val link = accounts.getLink(PortalDriver.USERNAME, 0)
        driver.waitUntil("the readings", 5000) { link.readings["GoogleFit"] != null }
        // The int value 1200 arrives as the string "1200.0".
        assertEquals("1200.0", link.readings["GoogleFit"]!![0].asJsonObject.get("Value").asString)

        links.findViewById<View>(R.id.wp_health_links_disconnect_button).performClick()
        confirm()
        // The Google Fit entry stays on the link, but with no devices.
        driver.waitUntil("the unlink", 5000) { job(links) == null && link.devices["GoogleFit"]!!.isEmpty() }
        assertEquals(true, fit.isShown)
    }

    /**
     * The !! fails the test if the link has no Health Connect entry.
     */
    private fun devices(link: ExternalAccountHandler.Link) = link.devices["HealthConnect"]!!.map { it.asJsonObject.get("DeviceId").asString }

    /**
     * Idles first so the dialog is up, and again after the click so its action runs.
     */
    private fun confirm() {
        driver.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        driver.idle()
    }
}
