package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.HealthObservationTimeResolution
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.HealthObservationTimeSyncSource
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.bitflags.TimeStampFlag
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date
import java.util.TimeZone

/**
 * A timestamp represented by a Date, Flag Data, and Time Sync Source
 */
data class HealthObservationTimeStamp(
    val date: Date,
    val flagData: UByte,
    val timeSyncSource: HealthObservationTimeSyncSource = HealthObservationTimeSyncSource.UNKNOWN
) {
    val fromCurrentTimeLine: Boolean
        get() = TimeStampFlag.FROM_CURRENT_TIMELINE.isPresent(flagData)

    companion object {
        // January 1st 2000, 00:00 UTC
        private val epochDate: Date = Date(946684800000L)
        private val defaultFlags: UByte = 50u

        // Time zone offsets are counted in units of 15 minutes
        private val offsetUnitMillis = 15 * 60 * 1000

        fun parse(array: ByteReader): HealthObservationTimeStamp {
            // Flags (1 byte), time (6 bytes), time sync source (1 byte) and offset (1 byte) must fit
            val lastValidIndex = array.bytes.size - 9
            val index = array.position
            if (index < 0 || index > lastValidIndex) {
                throw IllegalArgumentException("Invalid index")
            }

            val flagData = array.readUByte()
            // Tick-counter stamps are rejected before any further bytes are consumed.
            if (TimeStampFlag.IS_TICK_COUNTER.isPresent(flagData)) {
                throw IllegalArgumentException("Tick counter not supported")
            }

            val timeValue = array.readRawByte(6)
            val timeSyncSource = HealthObservationTimeSyncSource.fromByteReader(array)
            val offset = array.readUByte()

            val resolution = HealthObservationTimeResolution.fromFlags(flagData.toByte())
            var date = Date(epochDate.time + resolution.convertTimeValueToMilliseconds(timeValue))

            // Local time is converted back to UTC using either the sent offset or the device's time zone
            if (!TimeStampFlag.IS_UTC.isPresent(flagData)) {
                val offsetMillis = if (TimeStampFlag.OFFSET_USED.isPresent(flagData)) {
                    // Converting to a signed byte keeps negative offsets, so 0xFC becomes -4,
                    // which is -3,600,000 ms.
                    offset.toByte() * offsetUnitMillis
                } else {
                    // The device zone's offset is looked up at the unadjusted local instant.
                    TimeZone.getDefault().getOffset(date.time)
                }
                // Subtracting the offset turns local time into UTC, so UTC+1 at 10:00 local
                // becomes 09:00.
                date = Date(date.time - offsetMillis)
            }

            return HealthObservationTimeStamp(date, flagData, timeSyncSource)
        }

        /**
         * Generates a HealthObservationTimeStamp
         *
         * @param flagData Flags of time stamp, or the default flags if null
         *
         * @return HealthObservationTimeStamp for the current date/time
         */
        fun generateFrom(flagData: UByte? = null): HealthObservationTimeStamp {
            return HealthObservationTimeStamp(Date(), flagData ?: defaultFlags)
        }
    }

    /**
     * Layout matches parse: flags, 6 time bytes, sync source, offset, 9 bytes in all.
     */
    fun toByteArray(): UByteArray {
        val list = mutableListOf<UByte>()
        list.add(flagData)

        // Current Date from January 1st 2000
        val currentEpoch = Date().time - epochDate.time

        val timezoneOffset = TimeZone.getDefault().getOffset(date.time)

        // If not UTC, the time is sent as local time
        val timeEpoch = if (!TimeStampFlag.IS_UTC.isPresent(flagData)) currentEpoch + timezoneOffset else currentEpoch

        // Getting the time in formatted and adjusted based off time resolution.
        val timeValue = HealthObservationTimeResolution.fromFlags(flagData.toByte()).convertMillisecondsToTimeValue(timeEpoch)

        // Little-endian like every GATT field, so the low bytes come first.
        val buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(timeValue)

        // The time is sent in 6 bytes, so the two most significant bytes are dropped
        list.addAll(buffer.array().toUByteArray().take(6))

        list.add(timeSyncSource.value)

        // If offset is used, determine the amount in units of 15 minutes.
        if (TimeStampFlag.OFFSET_USED.isPresent(flagData)) {
            // Integer division truncates, so UTC-5 (-18,000,000 ms) gives -20, sent as 0xEC.
            list.add((timezoneOffset / offsetUnitMillis).toByte().toUByte())
        } else {
            // A zero placeholder keeps the length at 9 bytes when no offset is sent.
            list.add(0u)
        }

        return list.toUByteArray()
    }
}
