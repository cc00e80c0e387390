package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.ByteReader
import epic.mychart.android.library.trackmyhealth.enums.MetadataValues.StrictMetadataKey

/** Supplemental information codes kept as strict metadata; none is mapped, so each code is read past */
enum class HealthObservationInfo(val code: UInt, val metadataKey: StrictMetadataKey, val metadataValue: String) {
    ;

    companion object {
        /**
         * No entry exists, so this always gives null; it still consumes the code's 4 bytes,
         * keeping later fields in place.
         */
        fun parse(reader: ByteReader): HealthObservationInfo? {
            val code = reader.readUnsignedId()
            return entries.firstOrNull { it.code == code }
        }
    }
}
