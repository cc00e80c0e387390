package com.brivitra.patientengagement.core.mychartweb;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.List;

/**
 * What a web page of the organization's site is opened for: the user, optionally the patient, the
 * page (destination) and its query parameters.
 */
public class MyChartWebArgs {
    private final UserContext userContext;
    @Nullable
    private final PatientContext primaryContext;
    private final String destination;
    @Nullable
    private final List<Parameter> queryParameters;

    public MyChartWebArgs(UserContext userContext, @Nullable PatientContext primaryContext, String destination, @Nullable List<Parameter> queryParameters) {
        this.userContext = userContext;
        this.primaryContext = primaryContext;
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

    public String getDestination() {
        return destination;
    }

    @Nullable
    public List<Parameter> getQueryParameters() {
        return queryParameters;
    }
}
