/*
 * Maps the one-byte time synchronization source of a time stamp to an enum entry.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.ByteReader

/** Elapsed Time Service time synchronization source */
enum class HealthObservationTimeSyncSource(val value: UByte) {
    UNKNOWN(0x00u),
    NETWORK_TIME_PROTOCOL(0x01u),
    GPS(0x02u),
    RADIO_TIME_SIGNAL(0x03u),
    MANUAL(0x04u),
    ATOMIC_CLOCK(0x05u),
    CELLULAR_NETWORK(0x06u),
    NOT_SYNCHRONIZED(0x07u);

    companion object {
        /**
         * Never returns null: an unlisted byte such as 0x08 falls back to UNKNOWN, and the byte is
         * consumed either way.
         */
        fun fromByteReader(reader: ByteReader): HealthObservationTimeSyncSource {
            val value = reader.readUByte()
            return entries.firstOrNull { it.value == value } ?: UNKNOWN
        }
    }
}
