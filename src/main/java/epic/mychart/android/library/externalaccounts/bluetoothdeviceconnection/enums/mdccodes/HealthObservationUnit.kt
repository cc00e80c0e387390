/*
 * Maps a 4-byte unit code from a device to a known unit, together with the flowsheet reading unit
 * used when the value is stored.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.ByteReader
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingUnit

/** IEEE 11073 unit codes and the matching flowsheet reading unit */
enum class HealthObservationUnit(val code: UInt, val readingUnit: FlowsheetReadingUnit?) {
    MDC_DIM_DEGC(0x000417A0u, FlowsheetReadingUnit.DegreesCelsius),
    MDC_DIM_FAHR(0x00041140u, FlowsheetReadingUnit.DegreesFahrenheit),
    MDC_DIM_MMHG(0x00040F20u, FlowsheetReadingUnit.MillimetersOfMercury),
    MDC_DIM_BEAT_PER_MIN(0x00040AA0u, FlowsheetReadingUnit.BeatsPerMinute),
    MDC_DIM_RESP_PER_MIN(0x00040AE0u, FlowsheetReadingUnit.BreathsPerMinute),
    MDC_DIM_PERCENT(0x00040220u, FlowsheetReadingUnit.Percentage),
    MDC_DIM_KILO_G(0x000406C3u, FlowsheetReadingUnit.Kilogram),
    MDC_DIM_LB(0x000406E0u, FlowsheetReadingUnit.Pound),
    MDC_DIM_CENTI_M(0x00040511u, FlowsheetReadingUnit.Centimeter),
    MDC_DIM_INCH(0x00040560u, FlowsheetReadingUnit.Inch),
    MDC_DIM_MILLI_G_PER_DL(0x00040852u, FlowsheetReadingUnit.MilligramsPerDeciliter),
    MDC_DIM_MILLI_MOLE_PER_L(0x00041272u, FlowsheetReadingUnit.MillimolesPerLiter);

    companion object {
        fun parse(reader: ByteReader): HealthObservationUnit? {
            // Reads the code as four little-endian bytes: bytes 20 0F 04 00 give 0x00040F20, which
            // is MDC_DIM_MMHG. An unknown code gives null, and its bytes are still consumed.
            val code = reader.readUnsignedId()
            return entries.firstOrNull { it.code == code }
        }
    }
}
