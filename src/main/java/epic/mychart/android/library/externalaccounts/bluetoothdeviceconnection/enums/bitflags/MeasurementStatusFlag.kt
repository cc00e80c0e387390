/*
 * Names bits of the 16-bit measurement status word, each tested separately.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.bitflags

/** Bits of an observation's measurement status */
enum class MeasurementStatusFlag(val bit: Int) {
    INVALID(0),
    QUESTIONABLE(1),
    NOT_AVAILABLE(2),
    CALIBRATION_ONGOING(3),
    TEST_DATA(4),
    EARLY_ESTIMATE(5),
    MANUALLY_ENTERED(6);

    /**
     * Flags 0x0009 make INVALID and CALIBRATION_ONGOING present and the rest absent.
     */
    fun isPresent(flags: UShort): Boolean = (flags.toInt() shr bit) and 1 == 1
}
