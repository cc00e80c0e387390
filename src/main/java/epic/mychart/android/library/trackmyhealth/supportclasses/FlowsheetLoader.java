/*
 * Both loaders build their call through request(), which targets the current patient's
 * organization with JSON in and out. They then attach completion and error listeners and run the
 * call. If no patient and organization are signed in, the listener's onError(null) fires at once
 * and no request is sent. Network errors reach onError wrapped in CustomObjectError.
 */
package epic.mychart.android.library.trackmyhealth.supportclasses;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

import epic.mychart.android.library.customobjects.CustomObjectError;
import epic.mychart.android.library.general.PersonProvider;
import epic.mychart.android.library.trackmyhealth.listeners.FlowsheetLoadListener;
import epic.mychart.android.library.trackmyhealth.models.Flowsheet;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetReading;

/**
 * Loads the current patient's flowsheets and a flowsheet's readings from the organization's server:
 * authenticated JSON POSTs to {@code <organization url>_2014/Flowsheets/{GetFlowsheets,GetFlowsheetReadings}}.
 */
public final class FlowsheetLoader {
    /**
     * Hears how loading a flowsheet's readings ended.
     */
    public interface ReadingsListener {
        /**
         * Never given null: a missing list arrives as an empty one.
         */
        void onReadingsLoaded(List<FlowsheetReading> readings);

        void onError(@Nullable CustomObjectError error);
    }

    /**
     * Gson maps the response's "Flowsheets" array into this wrapper; ReadingsResponse does the
     * same for "Readings".
     */
    private static final class FlowsheetsResponse {
        @SerializedName("Flowsheets")
        List<Flowsheet> flowsheets;
    }

    private static final class ReadingsResponse {
        @SerializedName("Readings")
        List<FlowsheetReading> readings;
    }

    /**
     * Only the static loaders are used, so no instance is ever made.
     */
    private FlowsheetLoader() {
    }

    public static void loadFlowsheets(FlowsheetLoadListener listener) {
        WebService<FlowsheetsResponse> service = request("GetFlowsheets", FlowsheetsResponse.class);
        if (service == null) {
            // Runs synchronously, before loadFlowsheets returns, not later on a network callback.
            listener.onError(null);
            return;
        }
        service.setOnCompleteListener(response -> {
            // A null response, a missing list and an empty list all go to onEmpty, so
            // onFlowsheetsLoaded always gets at least one flowsheet.
            if (response == null || response.flowsheets == null || response.flowsheets.isEmpty()) {
                listener.onEmpty();
            } else {
                listener.onFlowsheetsLoaded(response.flowsheets);
            }
        }).setOnErrorListener(error -> listener.onError(new CustomObjectError(error))).run();
    }

    /**
     * Unlike loadFlowsheets, this has no separate empty callback: no readings means
     * onReadingsLoaded with an empty list.
     */
    public static void loadReadings(String flowsheetId, ReadingsListener listener) {
        WebService<ReadingsResponse> service = request("GetFlowsheetReadings", ReadingsResponse.class);
        if (service == null) {
            listener.onError(null);
            return;
        }
        // Added after request(), so it goes alongside PatientIndex when that is set.
        service.addParameter("FlowsheetID", flowsheetId);
        service.setOnCompleteListener(response -> listener.onReadingsLoaded(
                response == null || response.readings == null ? Collections.emptyList() : response.readings))
                .setOnErrorListener(error -> listener.onError(new CustomObjectError(error))).run();
    }

    /**
     * @return the call for the session's current patient, or null when no one is signed in
     */
    @Nullable
    private static <T> WebService<T> request(String endpoint, Class<T> responseClass) {
        PatientContext context = PersonProvider.getPatientContext();
        // The organization is needed to build the URL, so a missing one is treated like no
        // session.
        if (context == null || context.getOrganization() == null) {
            return null;
        }
        WebService<T> service = new WebService<>(true);
        // No separator is added, so the organization URL's own ending decides where "_2014" joins
        // it.
        service.setUrl(context.getOrganization().getUrl() + "_2014/Flowsheets/" + endpoint);
        service.setUser(context.getUser());
        service.setUserAgent(UserAgentProvider.getInstance().buildUserAgent());
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, responseClass));
        // PatientIndex is sent only when the patient object implements IPEPatientIndex; otherwise
        // the request has no patient index.
        if (context.getPatient() instanceof IPEPatientIndex) {
            service.addParameter("PatientIndex", ((IPEPatientIndex) context.getPatient()).getPatientIndex());
        }
        return service;
    }
}
