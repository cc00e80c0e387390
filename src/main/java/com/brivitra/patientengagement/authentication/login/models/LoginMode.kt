package com.brivitra.patientengagement.authentication.login.models

/** The login screen's modes: entering the username (EpicID) or a saved account's secondary login. */
enum class LoginMode {
    EpicID,
    /**
     * A when over LoginMode must cover both constants. Adding one breaks every exhaustive when.
     */
    Secondary
}
