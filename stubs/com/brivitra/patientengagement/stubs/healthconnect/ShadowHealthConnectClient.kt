/*
 * Stand-in for Health Connect (a separate app on the device; tests and the start command only): a Robolectric
 * shadow of HealthConnectClient's factory, swapped in through robolectric.properties ("shadows=", with
 * androidx.health.connect.client in "instrumentedPackages="). getSdkStatus answers the status set here (available
 * by default) and getOrCreate the one client of the run: the client library's own FakeHealthConnectClient
 * (connect-testing), which holds the records a test inserts and answers the permission, read and changes calls
 * from them, with the background-read feature reported available, and the daily step totals (aggregateGroupByPeriod,
 * which the fake leaves to the test) summed from its step records. On Android 14 and later the permission screen is
 * the system's: answerPermissionRequest gives the user's answer to it, granting to the app and to Health Connect.
 */
package com.brivitra.patientengagement.stubs.healthconnect

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.time.TimeRangeFilter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Resetter
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClient {
    /** The Health Connect client the app gets: the fake's records and permissions, the background feature on. */
    class StandInClient(val fake: FakeHealthConnectClient) : HealthConnectClient by fake {
        override val features: HealthConnectFeatures = object : HealthConnectFeatures {
            // Every feature is reported available, whatever its number or the device's version.
            override fun getFeatureStatus(feature: Int): Int = HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        }

        /** One result per period of the request's local range: the sum of the counts of the step records starting in it. */
        override suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest): List<AggregationResultGroupedByPeriod> {
            // Only COUNT_TOTAL is answered, whatever metrics or data origins the request names.
            val range = request.javaClass.getMethod("getTimeRangeFilter\$connect_client_release").invoke(request) as TimeRangeFilter
            val period = request.javaClass.getMethod("getTimeRangeSlicer\$connect_client_release").invoke(request) as Period
            val zone = ZoneId.systemDefault()
            val end = range.localEndTime ?: LocalDateTime.now()
            val steps = fake.readRecords(ReadRecordsRequest(StepsRecord::class,
                TimeRangeFilter.between(range.localStartTime!!.atZone(zone).toInstant(), end.atZone(zone).toInstant()))).records
            return generateSequence(range.localStartTime!!) { it + period }.takeWhile { it < end }.map { start ->
                val periodEnd = minOf(start + period, end)
                val count = steps.filter { it.startTime.atZone(zone).toLocalDateTime().let { time -> time >= start && time < periodEnd } }.sumOf { it.count }
                @Suppress("UNCHECKED_CAST")
                AggregationResultGroupedByPeriod(AggregationResult(metrics = mapOf(StepsRecord.COUNT_TOTAL as AggregateMetric<Any> to count)), start, periodEnd)
            }.toList()
        }
    }

    @Implementation
    fun getSdkStatus(context: Context): Int = sdkStatus

    /**
     * The provider package is ignored, here and by getOrCreate.
     */
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = sdkStatus

    @Implementation
    fun getOrCreate(context: Context): HealthConnectClient = client

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = client

    companion object {
        /** What getSdkStatus answers: HealthConnectClient.SDK_AVAILABLE, _UNAVAILABLE or _UNAVAILABLE_PROVIDER_UPDATE_REQUIRED */
        @JvmStatic
        var sdkStatus: Int = HealthConnectClient.SDK_AVAILABLE

        /** The permissions the user granted; grantPermissions / revokeAllPermissions change them */
        @JvmStatic
        var permissionController = FakePermissionController(false)
            private set

        @JvmStatic
        var client = StandInClient(FakeHealthConnectClient(permissionController = permissionController))
            private set

        /** The user answers the permission request [activity] made last: allows [granted], refuses the others. */
        @JvmStatic
        fun answerPermissionRequest(activity: Activity, granted: Set<String>) {
            val request = shadowOf(activity).lastRequestedPermission
            val allowed = request.requestedPermissions.filter { it in granted }.toSet()
            shadowOf(activity.application).grantPermissions(*allowed.toTypedArray())
            permissionController.grantPermissions(allowed)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                request.requestedPermissions.map { if (it in allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
        }

        @Resetter
        @JvmStatic
        fun reset() {
            sdkStatus = HealthConnectClient.SDK_AVAILABLE
            permissionController = FakePermissionController(false)
            client = StandInClient(FakeHealthConnectClient(permissionController = permissionController))
        }
    }
}
