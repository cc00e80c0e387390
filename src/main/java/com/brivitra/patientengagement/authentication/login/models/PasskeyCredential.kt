package com.brivitra.patientengagement.authentication.login.models

/** A passkey assertion from the credential manager, as sent to the passkey authenticate endpoint. */
data class PasskeyCredential(
    val type: String,
    val id: String,
    val rawId: String,
    val authenticatorAssertion: String
)
