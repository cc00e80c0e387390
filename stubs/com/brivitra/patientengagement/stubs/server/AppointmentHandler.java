/*
 * Stand-in for the organization's web server (tests and the start command only): the appointment-arrival area.
 * A signed-in user lists the future appointments of one of their patients (XML, as the app parses it): the seed's
 * appointments start "startsInMinutes" after the server started, may be checked in for from an hour before to a
 * quarter of an hour after, at a circle around their location. A check-in (the app's own screen, or the
 * self-arrival web page opened with a one-time web token) marks the appointment arrived; later lists say so.
 * Lists are in time order, soonest first. Arrival-monitoring events are taken from signed-in users.
 */
package com.brivitra.patientengagement.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class AppointmentHandler implements ServerHandler {
    private static final long MINUTE = 60_000;

    private final Set<String> arrived = ConcurrentHashMap.newKeySet();
    private long startMillis;

    /** @return the CSNs of the appointments checked in for */
    public Set<String> getArrived() {
        return arrived;
    }

    @Override
    public void register(TestServer server) {
        ServerState state = server.getState();
        startMillis = System.currentTimeMillis();
        server.route("POST", "_2022/appointments/future", request -> {
            String user = state.getSessionUser(request.bearerToken());
            if (user == null) {
                return TestServer.Response.status(401);
            }
            int patientIndex = request.json().get("PatientIndex").getAsInt();
            StringBuilder xml = new StringBuilder("<GetFutureAppointmentsResponse><Appointments>");
            List<JsonObject> appointments = new ArrayList<>();
            for (JsonElement element : state.getAppointments()) {
                JsonObject appointment = element.getAsJsonObject();
                if (appointment.get("username").getAsString().equalsIgnoreCase(user) && appointment.get("patientIndex").getAsInt() == patientIndex) {
                    appointments.add(appointment);
                }
            }
            appointments.sort(Comparator.comparingLong(this::start));
            appointments.forEach(appointment -> appendAppointment(xml, state, user, appointment));
            return xml(xml.append("</Appointments></GetFutureAppointmentsResponse>").toString());
        });
        server.route("POST", "_2022/appointments/arrive", request -> {
            String user = state.getSessionUser(request.bearerToken());
            if (user == null) {
                return TestServer.Response.status(401);
            }
            boolean isArrived = checkIn(state, user, request.json().get("Csn").getAsString());
            return xml("<ArrivalResponse><Status>" + (isArrived ? "Arrived" : "Failed") + "</Status></ArrivalResponse>");
        });
        server.route("POST", "_2022/appointments/arrivalevent", request -> {
            return TestServer.Response.status(state.getSessionUser(request.bearerToken()) == null ? 401 : 200);
        });
        server.route("GET", "web/self-arrival", request -> {
            ServerState.WebToken token = state.redeemWebToken(request.query.get("token"));
            if (token == null || !token.destination.equals("self-arrival")) {
                return TestServer.Response.status(403);
            }
            boolean isArrived = checkIn(state, token.username, request.query.get("csn"));
            return TestServer.Response.html("<html><head><title>self-arrival</title></head><body><h1>"
                    + (isArrived ? "You are checked in" : "Check-in failed") + "</h1></body></html>");
        });
    }

    /** @return true when the user has an arrival-enabled appointment with this CSN whose window is open */
    private boolean checkIn(ServerState state, String user, String csn) {
        long now = System.currentTimeMillis();
        for (JsonElement element : state.getAppointments()) {
            JsonObject appointment = element.getAsJsonObject();
            long start = start(appointment);
            if (appointment.get("username").getAsString().equalsIgnoreCase(user) && appointment.get("csn").getAsString().equals(csn)
                    && appointment.get("arrivalEnabled").getAsBoolean() && now >= start - 60 * MINUTE && now <= start + 15 * MINUTE) {
                arrived.add(csn);
                return true;
            }
        }
        return false;
    }

    private void appendAppointment(StringBuilder xml, ServerState state, String user, JsonObject appointment) {
        long start = start(appointment);
        String patientId = "";
        for (JsonElement patient : state.getPatients(user)) {
            if (patient.getAsJsonObject().get("index").getAsInt() == appointment.get("patientIndex").getAsInt()) {
                patientId = patient.getAsJsonObject().get("accountId").getAsString();
            }
        }
        xml.append("<Appointment>")
                .append(element("Csn", appointment.get("csn").getAsString()))
                .append(element("OrganizationId", state.getOrganization().get("id").getAsString()))
                .append(element("PatientId", patientId))
                .append(element("StartDate", iso(start)))
                .append(element("ArrivalWindowStart", iso(start - 60 * MINUTE)))
                .append(element("ArrivalWindowEnd", iso(start + 15 * MINUTE)))
                .append(element("IsArrivalEnabled", appointment.get("arrivalEnabled").getAsString()))
                .append(element("IsArrived", String.valueOf(arrived.contains(appointment.get("csn").getAsString()))))
                .append(element("Latitude", appointment.get("latitude").getAsString()))
                .append(element("Longitude", appointment.get("longitude").getAsString()))
                .append(element("Radius", appointment.get("radius").getAsString()))
                .append(element("SelfArrivalMechanism", "1"))
                .append("</Appointment>");
    }

    private long start(JsonObject appointment) {
        return startMillis + appointment.get("startsInMinutes").getAsLong() * MINUTE;
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static TestServer.Response xml(String body) {
        return new TestServer.Response(200, "application/xml; charset=utf-8", body);
    }
}
