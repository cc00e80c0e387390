package epic.mychart.android.library.appointments.Services;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;

import java.util.List;
import java.util.Map;

import epic.mychart.android.library.customobjects.CustomObjectError;
import epic.mychart.android.library.general.PatientData;
import epic.mychart.android.library.general.PersonProvider;

/**
 * The appointment calls of arrival monitoring, for the signed-in user on the organization's server. Each POSTs a
 * JSON object and hands the raw answer (XML) to its listener.
 */
public final class AppointmentService {
    /** Gets the server's answer, or the error that ended the call. */
    public interface ResponseListener {
        void onResponse(String response);

        void onError(CustomObjectError error);
    }

    private AppointmentService() {
    }

    /**
     * Lists the future appointments of the patient at {@code patientIndex} in {@link PatientData#getAllPatients()}:
     * {@code <GetFutureAppointmentsResponse>} (see {@link FutureAppointmentsParser}).
     */
    public static void getFutureAppointments(int patientIndex, ResponseListener listener) {
        List<PatientData> patients = PatientData.getAllPatients();
        // The index is checked before get() so that a stale index reaches the listener as an error
        // instead of throwing here; with 2 patients, index 2 fails.
        if (patientIndex < 0 || patientIndex >= patients.size()) {
            listener.onError(new CustomObjectError(new IndexOutOfBoundsException("No patient " + patientIndex)));
            return;
        }
        // The server gets the patient's own index from getPatientIndex(), which need not equal the
        // position in the list.
        post("_2022/appointments/future", Map.of("PatientIndex", patients.get(patientIndex).getPatientIndex()), listener);
    }

    /**
     * Checks the patient in for the appointment: {@code <ArrivalResponse><Status>Arrived|Failed</Status>}.
     *
     * @param selfArrivalMechanism the code of how the arrival was detected
     */
    public static void checkIn(String csn, boolean isCsnEncrypted, int selfArrivalMechanism, boolean isAutoCheckIn, ResponseListener listener) {
        post("_2022/appointments/arrive", Map.of("Csn", csn, "IsCsnEncrypted", isCsnEncrypted,
                "SelfArrivalMechanism", selfArrivalMechanism, "IsAutoCheckIn", isAutoCheckIn), listener);
    }

    /**
     * Reports an arrival-monitoring event (its name, and the appointment's CSN when there is one) for the server's
     * statistics; nothing is sent before login.
     */
    public static void logArrivalEvent(String orgId, String event, @Nullable String csn) {
        if (PersonProvider.getUserContext() != null) {
            // A null CSN is sent as an empty string because Map.of throws NullPointerException on
            // a null value.
            post("_2022/appointments/arrivalevent", Map.of("OrgId", orgId, "Event", event, "Csn", csn == null ? "" : csn), null);
        }
    }

    /**
     * The listener may be null when no answer is wanted; then every outcome, the missing session
     * included, goes unreported.
     */
    private static void post(String path, Map<String, Object> parameters, @Nullable ResponseListener listener) {
        UserContext userContext = PersonProvider.getUserContext();
        // Without a session or an organization there is no URL or user to send with, so the
        // listener hears of it at once and nothing goes over the network.
        if (userContext == null || userContext.getOrganization() == null) {
            if (listener != null) {
                listener.onError(new CustomObjectError(new IllegalStateException("Not logged in")));
            }
            return;
        }
        WebService<String> service = new WebService<>(true);
        service.setUrl(userContext.getOrganization().getUrl() + path);
        service.setUser(userContext.getUser());
        service.setUserAgent(UserAgentProvider.getInstance().buildUserAgent());
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        // The body passes through unchanged, so listeners get the raw text and parse it
        // themselves.
        service.setResponseProcessor(body -> body);
        // Each map entry becomes one field of the JSON request; Map.of keeps no fixed order.
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            service.addParameter(parameter.getKey(), parameter.getValue());
        }
        if (listener != null) {
            service.setOnCompleteListener(listener::onResponse);
            service.setOnErrorListener(error -> listener.onError(new CustomObjectError(error)));
        }
        service.run();
    }
}
