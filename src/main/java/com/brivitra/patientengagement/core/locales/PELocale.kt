package com.brivitra.patientengagement.core.locales

import java.util.Locale

/**
 * A locale the app can show and send to the server.
 */
class PELocale(val locale: Locale) {
    /**
     * @return the IETF language tag, e.g. "en-US"
     */
    fun getLocaleCode(): String = locale.toLanguageTag()

    /** @return the IETF language tag, e.g. "en-US" */
    override fun toString(): String = getLocaleCode()

    companion object {
        /** @param code an IETF language tag, e.g. "en-US" */
        @JvmStatic
        fun fromString(code: String): PELocale = PELocale(Locale.forLanguageTag(code))

        @JvmStatic
        fun fromStrings(codes: List<String>): List<PELocale> = codes.map { fromString(it) }
    }
}
