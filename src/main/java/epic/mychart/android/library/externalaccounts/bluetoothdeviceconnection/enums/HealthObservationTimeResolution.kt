/*
 * Reads a two-bit time resolution from a flags byte and converts milliseconds to and from time
 * values counted in that resolution's units.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums

enum class HealthObservationTimeResolution(val value: UByte) {
    ONE_SECOND(0x00u),
    ONE_HUNDRED_MILLISECONDS(0x01u),
    ONE_MILLISECOND(0x02u),
    ONE_HUNDRED_MICROSECONDS(0x03u);

    /**
     * Integer division truncates: 1999 ms at ONE_SECOND gives 1, which converts back to 1000 ms.
     */
    fun convertMillisecondsToTimeValue(milliseconds: Long): Long {
        return when (this) {
            ONE_SECOND -> milliseconds / 1000
            ONE_HUNDRED_MILLISECONDS -> milliseconds / 100
            ONE_MILLISECOND -> milliseconds
            ONE_HUNDRED_MICROSECONDS -> milliseconds * 10
        }
    }

    fun convertTimeValueToMilliseconds(timeValue: Long): Long {
        return when (this) {
            ONE_SECOND -> timeValue * 1000
            ONE_HUNDRED_MILLISECONDS -> timeValue * 100
            ONE_MILLISECOND -> timeValue
            ONE_HUNDRED_MICROSECONDS -> timeValue / 10
        }
    }

    companion object {
        fun fromFlags(flags: Byte): HealthObservationTimeResolution {
            // Bits 2 and 3 hold the resolution; for example flags 0x0C gives 12 shr 2 = 3, which
            // is ONE_HUNDRED_MICROSECONDS.
            val flag = flags.toInt() and 0xff
            val value = (flag shr 2) and 0b00000011
            return HealthObservationTimeResolution.entries.firstOrNull { it.value.toInt() == value }
                ?: throw IllegalArgumentException("Invalid flag data")
        }
    }
}
