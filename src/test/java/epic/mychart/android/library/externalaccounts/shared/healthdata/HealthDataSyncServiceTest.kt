package epic.mychart.android.library.externalaccounts.shared.healthdata

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Bundle
import android.os.PersistableBundle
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
import epic.mychart.android.library.utilities.AppPreferences
import epic.mychart.android.library.utilities.Preferences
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

/** C3: the scheduled sync job reads Health Connect, maps and uploads the readings; the sync at start sends only newer ones. */
@RunWith(AndroidJUnit4::class)
class HealthDataSyncServiceTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val driver by lazy { PortalDriver(rule) }
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @After
    fun stop() = driver.close()

    private fun weigh(kilograms: Double, hoursAgo: Long) = runBlocking {
        ShadowHealthConnectClient.client.fake.insertRecords(listOf(WeightRecord(Instant.now().minusSeconds(hoursAgo * 3600),
            ZoneOffset.UTC, Mass.kilograms(kilograms), Metadata.manualEntry())))
    }

    /** The system runs the pending job, as JobScheduler does when its constraints are met. */
    private fun runJob(job: JobInfo, started: Boolean = true): HealthDataSyncService {
        val service = Robolectric.buildService(HealthDataSyncService::class.java).create().get()
        val parameters = ReflectionHelpers.callConstructor(JobParameters::class.java, from(android.os.IBinder::class.java, null),
            from(String::class.java, null), from(Int::class.javaPrimitiveType, job.id), from(PersistableBundle::class.java, job.extras),
            from(Bundle::class.java, Bundle()), from(android.content.ClipData::class.java, null), from(Int::class.javaPrimitiveType, 0),
            from(Boolean::class.javaPrimitiveType, false), from(Boolean::class.javaPrimitiveType, false), from(Boolean::class.javaPrimitiveType, false),
            from(Array<android.net.Uri>::class.java, null), from(Array<String>::class.java, null), from(android.net.Network::class.java, null))
        assertEquals(started, service.onStartJob(parameters))
        return service
    }

    /** The phone links Health Connect at the organization (as the Health Links screen does); returns the link. */
    private fun link(source: String = "HealthConnect"): ExternalAccountHandler.Link {
        val accounts = driver.server.getHandler(ExternalAccountHandler::class.java)
        accounts.linkDevice(PortalDriver.USERNAME, 0, source, AppPreferences.id(), "Phone", AppPreferences.id())
        ShadowHealthConnectClient.permissionController.grantPermissions(setOf(HealthPermission.getReadPermission(WeightRecord::class)))
        return accounts.getLink(PortalDriver.USERNAME, 0)
    }

    /** The sync job the Health Links screen schedules for the weight row. */
    private fun schedule(linkId: String): JobInfo {
        val prefix = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#"
        HealthDataSyncScheduler(context).scheduleSync(PersistableBundle().apply {
            putString(prefix + "serverurl", driver.server.organizationUrl)
            putString(prefix + "linkedid", linkId)
            putString(prefix + "orgid", driver.server.state.organization.get("id").asString)
            putIntArray(prefix + "enabledrows", intArrayOf(32001))
            putString(prefix + "unit", "32001:Pound")
            putInt(prefix + "externalsource", 2)
        })
        return context.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
    }

    private fun values(readings: JsonArray?) = readings?.map { it.asJsonObject.get("Value").asDouble.toString().take(6) }

    @Test
    fun jobUploadsNewReadingsOnce() {
        val link = link()
        weigh(80.0, 2)
        val job = schedule(link.id)
        assertEquals(HealthDataSyncService::class.java.name, job.service.className)
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.networkType)
        assertEquals(true, job.isPeriodic)

        val service = runJob(job)
        driver.waitUntil("the job to finish") { shadowOf(service).isJobFinished }
        assertEquals(listOf("176.36"), values(link.readings["HealthConnect"]))

        // The app starts: its Health Connect sync sends only the newer reading.
        weigh(81.0, 1)
        driver.launch(PortalDriver.launcherIntent())
        driver.waitUntil("the sync at start") { link.readings["HealthConnect"]!!.size() > 1 }
        Thread.sleep(300)
        assertEquals(listOf("176.36", "178.57"), values(link.readings["HealthConnect"]))
    }

    @Test
    fun jobSkipsFirstRunAfterLinkAndRunsAfterSyncAreThrottled() {
        val link = link()
        weigh(80.0, 2)
        val job = schedule(link.id)
        Preferences.putBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", true)
        runJob(job, started = false)
        val service = runJob(job)
        driver.waitUntil("the job to finish") { shadowOf(service).isJobFinished }
        runJob(job, started = false)
        driver.idle()
        assertEquals(1, link.readings["HealthConnect"]!!.size())
    }

    @Test
    fun serverNoLongerLinkingThePhoneCancelsTheSync() {
        val link = link("BluetoothLowEnergy")
        weigh(80.0, 2)
        val service = runJob(schedule(link.id))
        driver.waitUntil("the job to finish") { shadowOf(service).isJobFinished }
        driver.waitUntil("the sync cancelled") { context.getSystemService(JobScheduler::class.java)!!.allPendingJobs.isEmpty() }
        assertEquals(null, link.readings["HealthConnect"])
    }
}
