package com.brivitra.patientengagement.core.compat

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.core.content.IntentCompat
import androidx.core.os.BundleCompat

/**
 * @return the value under [key] when it is a [clazz], else null
 */
fun <T> Bundle.getTypedExtra(key: String, clazz: Class<T>): T? {
    // The untyped get is used so any stored type can be tested. A wrong type then yields null
    // instead of throwing ClassCastException.
    @Suppress("DEPRECATION")
    val value = get(key)
    // isInstance is false for null, so a missing key also gives null.
    return if (clazz.isInstance(value)) clazz.cast(value) else null
}

/**
 * BundleCompat chooses between the typed call and the older untyped one by API level.
 */
fun <T> Bundle.getParcelableCompat(key: String, clazz: Class<T>): T? = BundleCompat.getParcelable(this, key, clazz)

/**
 * @return the intent's extra under [key] when it is a [clazz], else null
 */
fun <T> Intent.getExtra(key: String, clazz: Class<T>): T? = extras?.getTypedExtra(key, clazz)

/**
 * @return the [clazz] elements of the list put under [key] as a Serializable, or null when there is none
 */
fun <T> Intent.getListExtraCompat(key: String, clazz: Class<T>): List<T>? =
    (extras?.getTypedExtra(key, java.io.Serializable::class.java) as? List<*>)?.filterIsInstance(clazz)

/**
 * @return the list of [clazz] Parcelables put under [name], or null when there is none
 */
fun <T : Parcelable> Intent.getParcelableArrayListExtraCompat(name: String, clazz: Class<T>): ArrayList<T>? =
    IntentCompat.getParcelableArrayListExtra(this, name, clazz)
