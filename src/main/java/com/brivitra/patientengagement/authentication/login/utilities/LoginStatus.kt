package com.brivitra.patientengagement.authentication.login.utilities

/** Outcome of an authenticate call, as the server names it. */
enum class LoginStatus {
    /**
     * Constant names must match the server's strings exactly, case included.
     */
    Success,
    InvalidCredentials,
    RedirectToHome
}
