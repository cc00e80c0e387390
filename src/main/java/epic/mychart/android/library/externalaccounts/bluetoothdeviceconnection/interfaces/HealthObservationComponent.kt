/*
 * Describes one part of a compound observation by its type, with an optional numeric value and
 * unit.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.interfaces

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.HealthObservationType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.HealthObservationUnit

/** One component of a compound health observation */
interface HealthObservationComponent {
    fun getType(): HealthObservationType
    /**
     * Components without a number or unit, such as string components, keep these null defaults.
     */
    fun getNumericValue(): Double? = null
    fun getUnit(): HealthObservationUnit? = null
}
