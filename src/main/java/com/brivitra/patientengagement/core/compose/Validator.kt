package com.brivitra.patientengagement.core.compose

/**
 * Rules a text field's value must meet before it is accepted.
 */
enum class Validator(val validator: TextValidator?) {
    /** Four digits */
    Passcode(TextValidator { text -> text.length == 4 && text.all { it.isDigit() } });

    /**
     * Entries' rules can be lambdas because this is a fun interface. Char.isDigit also accepts
     * non-ASCII digits.
     */
    fun interface TextValidator {
        fun isValid(text: String): Boolean
    }
}
