/*
 * Maps the 4-byte device specialization codes a device advertises or reports to the kinds of
 * health device the app knows. Each kind carries a string resource that names it for display.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes

import android.content.Context
import androidx.annotation.StringRes
import epic.mychart.android.library.R
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.ByteReader

/** IEEE 11073 device specialization codes */
enum class MdcCode(val code: UInt, @StringRes private val displayName: Int) {
    MDC_DEV_SPEC_PROFILE_PULS_OXIM(0x00081004u, R.string.wp_bluetooth_specialization_pulse_oximeter),
    MDC_DEV_SPEC_PROFILE_BPM(0x00081007u, R.string.wp_bluetooth_specialization_blood_pressure_monitor),
    MDC_DEV_SPEC_PROFILE_TEMP(0x00081008u, R.string.wp_bluetooth_specialization_thermometer),
    MDC_DEV_SPEC_PROFILE_SCALE(0x0008100Fu, R.string.wp_bluetooth_specialization_scale),
    MDC_DEV_SPEC_PROFILE_GLUCOSE(0x00081011u, R.string.wp_bluetooth_specialization_glucose_meter);

    /**
     * Resolves the name through the given context, so it follows that context's locale.
     */
    fun displayString(context: Context): String = context.getString(displayName)

    companion object {
        /** Reads a 4-byte code; one this app does not know gives null, its bytes read all the same */
        fun read(reader: ByteReader): MdcCode? {
            val code = reader.readUnsignedId()
            // The search is linear over five entries with distinct codes, so at most one entry can
            // match.
            return entries.firstOrNull { it.code == code }
        }
    }
}
