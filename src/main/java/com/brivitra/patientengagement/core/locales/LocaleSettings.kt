package com.brivitra.patientengagement.core.locales

import android.content.Context

/**
 * The locales in play for the session: the server's, the organization's default and allowed ones, and the
 * one the app shows.
 */
class LocaleSettings(
    private val serverLocale: PELocale?,
    private val defaultLocale: PELocale?,
    private val allowedLocales: List<PELocale>?,
    private val currentLocale: PELocale
) {
    /**
     * @return a description for the debug screens; with [showRegistryMetadata], the allowed locales as well
     */
    fun getDebugDescription(context: Context, showRegistryMetadata: Boolean): String {
        // Example: "Current locale: en-US", then "Server locale: none" and "Default locale: fr-CA"
        // on their own lines.
        val description = StringBuilder()
            .append("Current locale: ").append(currentLocale.getLocaleCode()).append('\n')
            .append("Server locale: ").append(serverLocale?.getLocaleCode() ?: "none").append('\n')
            .append("Default locale: ").append(defaultLocale?.getLocaleCode() ?: "none")
        // A null allowed list prints "none". An empty one leaves the label with nothing after it.
        if (showRegistryMetadata) {
            description.append('\n').append("Allowed locales: ")
                .append(allowedLocales?.joinToString(", ") { it.getLocaleCode() } ?: "none")
        }
        return description.toString()
    }
}
