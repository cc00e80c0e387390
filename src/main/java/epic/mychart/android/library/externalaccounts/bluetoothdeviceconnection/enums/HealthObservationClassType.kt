package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.ByteReader

/** Observation class type, the first byte of a Generic Health Sensor observation */
enum class HealthObservationClassType(val value: UByte) {
    NUMERIC(0x00u),
    STRING(0x02u),
    COMPOUND(0x04u),
    /**
     * 0xFF would be -1 as a signed Byte, which is why values stay UByte.
     */
    BUNDLE(0xFFu);

    companion object {
        /**
         * Reads one byte; an unknown class type gives null, the byte consumed all the same.
         */
        fun parse(reader: ByteReader): HealthObservationClassType? {
            val value = reader.readUByte()
            return entries.firstOrNull { it.value == value }
        }
    }
}
