/*
 * Maps a 4-byte observation type code read from a device to a known measurement and to the integer
 * data type its reading is recorded under; codes outside the list go unrecognized.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.ByteReader

/** IEEE 11073 observation type codes and the flowsheet data type each one is recorded under */
enum class HealthObservationType(val code: UInt, val dataType: Int) {
    MDC_LEN_BODY_ACTUAL(0x0002E144u, 32000),
    MDC_MASS_BODY_ACTUAL(0x0002E140u, 32001),
    MDC_BODY_FAT(0x0002E14Cu, 32004),
    MDC_PULS_RATE_NONINV(0x0002482Au, 32005),
    MDC_TEMP_BODY(0x00024B5Cu, 32006),
    MDC_PRESS_BLD_NONINV_SYS(0x00024A05u, 32007),
    MDC_PRESS_BLD_NONINV_DIA(0x00024A06u, 32008),
    MDC_PRESS_BLD_NONINV(0x00024A04u, 32105),
    MDC_RESP_RATE(0x0002500Au, 32009),
    MDC_PULS_OXIM_SAT_O2(0x00024BB8u, 32010),
    MDC_CONC_GLU_CAPILLARY_WHOLEBLOOD(0x000271B8u, 32012);

    companion object {
        fun parse(reader: ByteReader): HealthObservationType? {
            // Consumes four little-endian bytes whether or not a code matches, so a caller can
            // skip an unknown type and keep reading; no match gives null.
            val code = reader.readUnsignedId()
            return entries.firstOrNull { it.code == code }
        }
    }
}
