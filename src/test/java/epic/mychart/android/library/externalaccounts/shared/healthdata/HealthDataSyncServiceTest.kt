package epic.mychart.android.library.externalaccounts.shared.healthdata

import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.stubs.healthconnect.ShadowHealthConnectClient
import com.brivitra.patientengagement.stubs.host.PortalDriver
import com.brivitra.patientengagement.stubs.server.ExternalAccountHandler
import com.google.gson.JsonArray
import epic.mychart.android.library.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.time.Instant
import java.time.ZoneOffset

/** The sync job the Health Links screen schedules reads Health Connect, maps and uploads the readings; the sync at start sends only newer ones. */
@RunWith(AndroidJUnit4::class)
class HealthDataSyncServiceTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val driver by lazy { PortalDriver(rule) }
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @After
    fun stop() = driver.close()

    private fun weigh(kilograms: Double, hoursAgo: Long) = runBlocking {
        // hoursAgo is turned into seconds: 2 hours ago is 7_200 seconds before now.
        ShadowHealthConnectClient.client.fake.insertRecords(listOf(WeightRecord(Instant.now().minusSeconds(hoursAgo * 3600),
            ZoneOffset.UTC, Mass.kilograms(kilograms), Metadata.manualEntry())))
    }

    /** The system runs the pending job, as JobScheduler does when its constraints are met. */
    private fun runJob(job: JobInfo, started: Boolean = true): HealthDataSyncService {
        val service = Robolectric.buildService(HealthDataSyncService::class.java).create().get()
        // JobParameters has no public constructor; it is built by reflection with the pending
        // job's id and extras, everything else empty. The argument list must match the platform
        // class Robolectric runs.
        val parameters = ReflectionHelpers.callConstructor(JobParameters::class.java, from(android.os.IBinder::class.java, null),
            from(String::class.java, null), from(Int::class.javaPrimitiveType, job.id), from(PersistableBundle::class.java, job.extras),
            from(Bundle::class.java, Bundle()), from(android.content.ClipData::class.java, null), from(Int::class.javaPrimitiveType, 0),
            from(Boolean::class.javaPrimitiveType, false), from(Boolean::class.javaPrimitiveType, false), from(Boolean::class.javaPrimitiveType, false),
            from(Array<android.net.Uri>::class.java, null), from(Array<String>::class.java, null), from(android.net.Network::class.java, null))
        // onStartJob returns true only when work goes on in the background, false when the run
        // does nothing.
        assertEquals(started, service.onStartJob(parameters))
        return service
    }

    private lateinit var links: Activity

    /** The user links Health Connect on the Health Links screen: the app links the phone and schedules the sync job. */
    private fun linkOnHealthLinks(): Pair<JobInfo, ExternalAccountHandler.Link> {
        links = driver.openHealthLinks()
        links.findViewById<View>(R.id.wp_link_health_connect_button).performClick()
        driver.idle()
        ShadowHealthConnectClient.answerPermissionRequest(links, setOf(HealthPermission.getReadPermission(WeightRecord::class)))
        driver.waitUntil("the sync scheduled") { job() != null }
        return job()!! to driver.server.getHandler(ExternalAccountHandler::class.java).getLink(PortalDriver.USERNAME, 0)
    }

    private fun job() = context.getSystemService(JobScheduler::class.java)!!.allPendingJobs
        .singleOrNull { it.service.className == HealthDataSyncService::class.java.name } // not the login's push registration

    /**
     * take(6) cuts the value instead of rounding it, so floating-point tails don't matter:
     * 176.3698... becomes "176.36".
     */
    private fun values(readings: JsonArray?) = readings?.map { it.asJsonObject.get("Value").asDouble.toString().take(6) }

    /** The first run after the link is skipped, the next uploads, one soon after is throttled; after a reschedule the sync at start sends only newer readings. */
    @Test
    fun jobUploadsNewReadingsOnce() {
        weigh(80.0, 2)
        val (job, link) = linkOnHealthLinks()
        // The job is periodic and waits for an unmetered network, since Wi-Fi only is on by
        // default.
        assertEquals(listOf(JobInfo.NETWORK_TYPE_UNMETERED, true), listOf(job.networkType, job.isPeriodic))
        // The first run after linking is skipped.
        runJob(job, started = false)
        val service = runJob(job)
        // The upload ends after onStartJob returns, so this waits for jobFinished.
        driver.waitUntil("the job to finish") { shadowOf(service).isJobFinished }
        // 80 kg is uploaded in pounds: 176.3698... becomes "176.36".
        assertEquals(listOf("176.36"), values(link.readings["HealthConnect"]))
        // A run this soon after an upload is throttled and does nothing.
        runJob(job, started = false)
        // Wi-Fi only off: the job is rescheduled, and the next sync reads the link's rows in full.
        links.findViewById<View>(R.id.wp_data_switch_container).performClick()
        driver.idle()

        // The app starts: its Health Connect sync sends only the newer reading.
        weigh(81.0, 1)
        driver.launch(PortalDriver.launcherIntent())
        driver.waitUntil("the sync at start") { link.readings["HealthConnect"]!!.size() > 1 }
        // Gives a resend of the older reading time to arrive, so the check shows that only the new
        // row was added.
        Thread.sleep(300)
        // 81 kg is 178.57 lb.
        assertEquals(listOf("176.36", "178.57"), values(link.readings["HealthConnect"]))
    }

    /** The phone was unlinked at the organization (from the website): the job's sync cancels itself. */
    @Test
    fun serverNoLongerLinkingThePhoneCancelsTheSync() {
        weigh(80.0, 2)
        val (job, link) = linkOnHealthLinks()
        link.devices.remove("HealthConnect")
        // The first run is still skipped, even after the server unlinks the phone.
        runJob(job, started = false)
        val service = runJob(job)
        driver.waitUntil("the job to finish") { shadowOf(service).isJobFinished }
        // The unlink is seen during the sync run, which cancels the job.
        driver.waitUntil("the sync cancelled") { job() == null }
        // Nothing is uploaded for a link the server no longer has.
        assertEquals(null, link.readings["HealthConnect"])
    }
}
