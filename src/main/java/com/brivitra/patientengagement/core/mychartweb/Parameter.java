/*
 * A name/value pair for a page's query string. It is compared by both fields and written to a
 * parcel as two strings, name then value.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * A query parameter of a web page's URL (or of a deep link, handed to the screen it opens).
 */
public class Parameter implements Parcelable {
    private final String name;
    private final String value;

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        // The value may be null: Objects.equals treats two null values as equal.
        return other instanceof Parameter && name.equals(((Parameter) other).name) && Objects.equals(value, ((Parameter) other).value);
    }

    @Override
    public int hashCode() {
        // The hash is built from the same two fields equals compares, so equal parameters hash
        // alike and behave correctly as set members or map keys.
        return Objects.hash(name, value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    public static final Creator<Parameter> CREATOR = new Creator<Parameter>() {
        @Override
        public Parameter createFromParcel(Parcel source) {
            // Arguments are evaluated left to right, so the first string read becomes the name, as
            // writeToParcel wrote it.
            return new Parameter(source.readString(), source.readString());
        }

        @Override
        public Parameter[] newArray(int size) {
            return new Parameter[size];
        }
    };
}
