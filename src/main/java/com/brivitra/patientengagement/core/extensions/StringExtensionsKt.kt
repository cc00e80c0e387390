/*
 * Adds Char and String helpers for ASCII alphanumeric and hex-digit checks, hex parsing and
 * prefixing, and for formatting a string resource with the receiver in an optional locale.
 */
@file:JvmName("StringExtensionsKt")

package com.brivitra.patientengagement.core.extensions

import android.content.Context
import androidx.annotation.StringRes

import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.utilities.LocaleUtil

fun String.stripHexPrefix(): String {
    return if (startsWith("0x")) drop(2) else this
}

fun String.toHexIntOrNull(): Int? {
    return this.toIntOrNull(16)
}

fun Char.isASCIIAlphanumeric(): Boolean {
    return this in '0'..'9' || this in 'a'..'z' || this in 'A'..'Z'
}

fun String.isAlphanumericString(): Boolean {
    return this.length > 0 && this.all { it.isASCIIAlphanumeric() }
}

fun Char.isHexDigit(): Boolean {
    return this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'
}

fun String.isHexString(): Boolean {
    // An empty string or a bare "0x" passes, because all() is true when there are no characters.
    return this.stripHexPrefix().all { it.isHexDigit() }
}

fun String.getLocalizedString(context: Context, @StringRes id: Int, locale: PELocale?): String {
    val resources =
        (if (locale == null) null
        else LocaleUtil.getLocalizedResources(context, locale))
            ?: context.resources
    // Uses the context's own resources when no locale is given or LocaleUtil returns null. The
    // receiver fills the resource's format argument.
    return resources.getString(id, this)
}

fun String.prefixWith(aString: String): String
{
    return "${aString}${this}"
}
