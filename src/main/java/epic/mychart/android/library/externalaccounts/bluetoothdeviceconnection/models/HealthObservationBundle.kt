/*
 * A bundle observation that holds other observations, possibly other bundles, and turns them into
 * flowsheet readings by joining each member's readings in member order.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.HealthObservationClassType
import epic.mychart.android.library.externalaccounts.shared.models.LinkedOrganizationMap
import epic.mychart.android.library.externalaccounts.shared.models.NewFlowsheetReading

/** A bundle of observations; its readings are those of its members */
class HealthObservationBundle : HealthObservation(HealthObservationClassType.BUNDLE) {
    private val members = mutableListOf<HealthObservation>()

    /**
     * Returns the live list, so callers add members through it.
     */
    fun getMembers(): MutableList<HealthObservation> = members

    /**
     * An empty bundle gives no readings.
     */
    override fun toReadings(map: LinkedOrganizationMap): List<NewFlowsheetReading> = members.flatMap { it.toReadings(map) }
}
