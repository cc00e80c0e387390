/*
 * Names which optional fields an observation carries, one bit each in its 16-bit flags.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.bitflags

/** Bits of the observation's present-fields flags */
enum class ObservationFieldFlag(val bit: Int) {
    OBSERVATION_TYPE(0),
    TIME_STAMP(1),
    MEASUREMENT_DURATION(2),
    MEASUREMENT_STATUS(3),
    OBSERVATION_ID(4),
    PATIENT_ID(5),
    SUPPLEMENTAL_INFO(6),
    DERIVED_FROM(7),
    IS_MEMBER_OF(8),
    TLV(9);

    /**
     * Flags 0x0202 mark TIME_STAMP and TLV present.
     */
    fun isPresent(flags: UShort): Boolean = (flags.toInt() shr bit) and 1 == 1
}
