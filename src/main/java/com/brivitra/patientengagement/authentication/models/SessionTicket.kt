package com.brivitra.patientengagement.authentication.models

/** The session ticket handed out at login, with the method the server used to protect it. */
class SessionTicket(unencryptedValue: String, val encryptionMethod: TicketEncryptionMethod?) {

    /**
     * Starts non-null, but updateTicket may set it to null. Only updateTicket changes it.
     */
    var unencryptedValue: String? = unencryptedValue
        private set

    /** The value sent back to the server; the app holds it as the server issued it. */
    val value: String?
        get() = unencryptedValue

    fun updateTicket(value: String?) {
        unencryptedValue = value
    }
}
