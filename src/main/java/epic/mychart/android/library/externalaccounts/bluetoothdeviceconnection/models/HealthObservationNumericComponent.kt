/*
 * A compound observation's component that carries a number with its unit; both are non-null,
 * unlike the interface's null defaults.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.HealthObservationType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.HealthObservationUnit
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.interfaces.HealthObservationComponent

/**
 * Type, value and unit are fixed at construction and are only read back.
 */
class HealthObservationNumericComponent(
    private val type: HealthObservationType,
    private val value: Double,
    private val unit: HealthObservationUnit
) : HealthObservationComponent {
    override fun getType() = type
    override fun getNumericValue() = value
    override fun getUnit() = unit
}
