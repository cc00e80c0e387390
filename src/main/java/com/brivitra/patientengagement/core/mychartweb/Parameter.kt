package com.brivitra.patientengagement.core.mychartweb

import android.os.Parcel
import android.os.Parcelable

/**
 * A query parameter of a web page's URL (or of a deep link, handed to the screen it opens).
 */
data class Parameter(val name: String, val value: String?) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(value)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Parameter> {
            override fun createFromParcel(source: Parcel): Parameter = Parameter(source.readString().orEmpty(), source.readString())

            override fun newArray(size: Int): Array<Parameter?> = arrayOfNulls(size)
        }
    }
}
