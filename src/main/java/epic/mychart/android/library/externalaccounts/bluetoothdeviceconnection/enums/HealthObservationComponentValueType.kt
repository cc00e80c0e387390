/*
 * Maps the one-byte value type of a compound observation's component to an enum entry.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.ByteReader

/** Value type of one component of a compound observation */
enum class HealthObservationComponentValueType(val value: UByte) {
    NUMERIC(0x00u),
    SIMPLE_DISCRETE(0x01u),
    STRING(0x02u),
    SAMPLE_ARRAY(0x03u),
    COMPOUND_DISCRETE_EVENT(0x05u),
    COMPOUND_STATE_OR_EVENT(0x06u);

    companion object {
        /**
         * Reads one byte. A value with no entry, such as 0x04 or anything above 0x06, gives null,
         * but the byte is still consumed.
         */
        fun parse(reader: ByteReader): HealthObservationComponentValueType? {
            val value = reader.readUByte()
            return entries.firstOrNull { it.value == value }
        }
    }
}
