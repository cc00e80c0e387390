/*
 * Carries what a web page is opened for (user, optional patient or encounter, page and query
 * parameters) between screens as a Parcelable. The constructors keep the references they are
 * given, and the getters return them unchanged, so the query list is the caller's own list.
 * writeToParcel and CREATOR.createFromParcel must write and read the fields in the same order, and
 * the contexts can be read back only while ContextProvider still holds them.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * What a web page of the organization's site is opened for: the user, optionally the patient (primary
 * context) or the patient's encounter (secondary context), the page (destination) and its query parameters.
 */
public class MyChartWebArgs implements Parcelable {
    private final UserContext userContext;
    @Nullable
    private final PatientContext primaryContext;
    @Nullable
    private final EncounterContext secondaryContext;
    private final String destination;
    @Nullable
    private final List<Parameter> queryParameters;

    public MyChartWebArgs(UserContext userContext, @Nullable PatientContext primaryContext, String destination, @Nullable List<Parameter> queryParameters) {
        // Delegates to the full constructor with no encounter context, for pages that need only a
        // patient or just the user.
        this(userContext, primaryContext, null, destination, queryParameters);
    }

    public MyChartWebArgs(UserContext userContext, @Nullable PatientContext primaryContext, @Nullable EncounterContext secondaryContext,
                          String destination, @Nullable List<Parameter> queryParameters) {
        this.userContext = userContext;
        this.primaryContext = primaryContext;
        this.secondaryContext = secondaryContext;
        this.destination = destination;
        this.queryParameters = queryParameters;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    @Nullable
    public PatientContext getPrimaryContext() {
        return primaryContext;
    }

    @Nullable
    public EncounterContext getSecondaryContext() {
        return secondaryContext;
    }

    public String getDestination() {
        return destination;
    }

    @Nullable
    public List<Parameter> getQueryParameters() {
        return queryParameters;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Each context writes only its id, so createFromParcel gets back the instance
        // ContextProvider holds under that id.
        dest.writeParcelable(userContext, flags);
        dest.writeParcelable(primaryContext, flags);
        dest.writeParcelable(secondaryContext, flags);
        dest.writeString(destination);
        // -1 marks a null list, so it stays distinct from an empty list (0). For example, two
        // parameters write 2, then name, value, name, value.
        dest.writeInt(queryParameters == null ? -1 : queryParameters.size());
        if (queryParameters != null) {
            for (Parameter parameter : queryParameters) {
                dest.writeString(parameter.getName());
                dest.writeString(parameter.getValue());
            }
        }
    }

    public static final Creator<MyChartWebArgs> CREATOR = new Creator<MyChartWebArgs>() {
        @Override
        public MyChartWebArgs createFromParcel(Parcel source) {
            // Reads in the exact order writeToParcel wrote: user, primary, secondary, destination,
            // count, then the name/value pairs.
            UserContext userContext = source.readParcelable(UserContext.class.getClassLoader(), UserContext.class);
            PatientContext primaryContext = source.readParcelable(PatientContext.class.getClassLoader(), PatientContext.class);
            EncounterContext secondaryContext = source.readParcelable(EncounterContext.class.getClassLoader(), EncounterContext.class);
            String destination = source.readString();
            int count = source.readInt();
            // A negative count restores null, and the loop does not run because 0 < -1 is false. A
            // count of 0 gives an empty list.
            List<Parameter> parameters = count < 0 ? null : new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Java evaluates arguments left to right, so the name is read before the value,
                // matching the write order.
                parameters.add(new Parameter(source.readString(), source.readString()));
            }
            return new MyChartWebArgs(userContext, primaryContext, secondaryContext, destination, parameters);
        }

        @Override
        public MyChartWebArgs[] newArray(int size) {
            return new MyChartWebArgs[size];
        }
    };
}
