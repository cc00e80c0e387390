/*
 * A compound observation's component that carries text. Its public value is read directly, while
 * getNumericValue and getUnit keep their null defaults.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.HealthObservationType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.interfaces.HealthObservationComponent

class HealthObservationStringComponent(private val type: HealthObservationType, val value: String) : HealthObservationComponent {
    override fun getType() = type
}
