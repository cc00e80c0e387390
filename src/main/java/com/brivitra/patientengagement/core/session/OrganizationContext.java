package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The organization a screen works in and its signed-in users. Contexts are handed between screens as
 * Parcelables: only their id is written, and the instance is found again in {@link ContextProvider}.
 */
public class OrganizationContext implements Parcelable {
    /**
     * A random UUID per instance. It is all that a Parcel carries, and it is the key of the
     * provider's map.
     */
    final String id = UUID.randomUUID().toString();
    @Nullable
    private final IPEOrganization organization;
    /**
     * UserContext adds its user here when constructed.
     */
    final List<IPEUser> users = new ArrayList<>();

    OrganizationContext(@Nullable IPEOrganization organization) {
        this.organization = organization;
    }

    @Nullable
    public IPEOrganization getOrganization() {
        return organization;
    }

    public List<IPEUser> getUsers() {
        return users;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Only the id is written. The object stays in memory, so reading it back works only in
        // this process, once ContextProvider has kept the context.
        dest.writeString(id);
    }

    public static final Creator<OrganizationContext> CREATOR = new ContextCreator<>();

    static class ContextCreator<T extends OrganizationContext> implements Creator<T> {
        @SuppressWarnings("unchecked")
        @Override
        public T createFromParcel(Parcel source) {
            // Returns null when the id is unknown, for example after process death.
            return (T) ContextProvider.getInstance().findContext(source.readString());
        }

        @SuppressWarnings("unchecked")
        @Override
        public T[] newArray(int size) {
            return (T[]) new OrganizationContext[size];
        }
    }
}
