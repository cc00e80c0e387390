package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.ByteReader

/** Discrete event codes; events are only logged, so no code is mapped and each is read past */
enum class HealthObservationEvent(val code: UInt) {
    ;

    companion object {
        /**
         * Always null while no entry exists, yet the 4 bytes are consumed so the fields after line
         * up.
         */
        fun parse(reader: ByteReader): HealthObservationEvent? {
            val code = reader.readUnsignedId()
            return entries.firstOrNull { it.code == code }
        }
    }
}
