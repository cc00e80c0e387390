package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.bitflags

/** Bits of an Elapsed Time Service time stamp's flags; bits 2 and 3 hold the resolution */
enum class TimeStampFlag(val bit: Int) {
    IS_TICK_COUNTER(0),
    IS_UTC(1),
    OFFSET_USED(4),
    FROM_CURRENT_TIMELINE(5);

    /**
     * Example: flags 0x22 gives IS_UTC and FROM_CURRENT_TIMELINE.
     */
    fun isPresent(flags: UByte): Boolean = (flags.toInt() shr bit) and 1 == 1
}
