/*
 * Stand-in for the organization's web server (tests and the start command only): the flowsheets of the health
 * tracking area. A signed-in user (Bearer session token) reads the flowsheets of one of their patients (the seed's
 * "flowsheets", by the patient's account id) and a flowsheet's readings: the seed's, then those the patient's
 * linked apps and devices uploaded for its rows (kept by the ExternalAccountHandler this handler is given, if any).
 */
package com.brivitra.patientengagement.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class FlowsheetHandler implements ServerHandler {
    private final ExternalAccountHandler externalAccounts;

    public FlowsheetHandler() {
        this(null);
    }

    /** @param externalAccounts where uploaded readings are kept, or null */
    public FlowsheetHandler(ExternalAccountHandler externalAccounts) {
        this.externalAccounts = externalAccounts;
    }

    @Override
    public void register(TestServer server) {
        ServerState state = server.getState();

        server.route("POST", "_2014/Flowsheets/GetFlowsheets", request -> {
            String user = state.getSessionUser(request.bearerToken());
            JsonObject body = request.json();
            JsonArray flowsheets = user == null ? null : flowsheets(state, user, patientIndex(body));
            if (flowsheets == null) {
                return TestServer.Response.status(403);
            }
            JsonArray list = new JsonArray();
            for (JsonElement element : flowsheets) {
                JsonObject flowsheet = element.getAsJsonObject();
                JsonObject entry = new JsonObject();
                entry.add("ID", flowsheet.get("ID"));
                entry.add("Name", flowsheet.get("Name"));
                entry.add("IsActive", flowsheet.get("IsActive"));
                list.add(entry);
            }
            JsonObject reply = new JsonObject();
            reply.add("Flowsheets", list);
            return TestServer.Response.json(reply);
        });

        server.route("POST", "_2014/Flowsheets/GetFlowsheetReadings", request -> {
            String user = state.getSessionUser(request.bearerToken());
            JsonObject body = request.json();
            int patientIndex = patientIndex(body);
            JsonArray flowsheets = user == null ? null : flowsheets(state, user, patientIndex);
            if (flowsheets == null) {
                return TestServer.Response.status(403);
            }
            JsonObject flowsheet = null;
            for (JsonElement element : flowsheets) {
                if (element.getAsJsonObject().get("ID").getAsString().equals(text(body, "FlowsheetID"))) {
                    flowsheet = element.getAsJsonObject();
                }
            }
            if (flowsheet == null) {
                return TestServer.Response.status(404);
            }
            JsonArray taken = flowsheet.getAsJsonArray("Readings").deepCopy();
            ExternalAccountHandler.Link link = externalAccounts == null ? null : externalAccounts.getLink(user, patientIndex);
            if (link != null) {
                link.readings.values().forEach(taken::addAll);
            }
            JsonArray readings = new JsonArray();
            for (JsonElement element : taken) {
                JsonObject reading = element.getAsJsonObject();
                for (JsonElement rowElement : flowsheet.getAsJsonArray("Rows")) {
                    JsonObject row = rowElement.getAsJsonObject();
                    if (row.get("RowType").getAsString().equals(text(reading, "DataType"))) {
                        JsonObject entry = new JsonObject();
                        entry.add("Name", row.get("Name"));
                        entry.addProperty("Value", text(reading, "Value"));
                        entry.add("Unit", row.get("Unit"));
                        entry.addProperty("InstantTaken", text(reading, "InstantTaken"));
                        readings.add(entry);
                    }
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("Readings", readings);
            return TestServer.Response.json(reply);
        });
    }

    /** @return the flowsheets of the user's patient with that index (none when the seed has none), or null when the patient isn't the user's */
    private static JsonArray flowsheets(ServerState state, String user, int patientIndex) {
        for (JsonElement element : state.getPatients(user)) {
            JsonObject patient = element.getAsJsonObject();
            if (patient.get("index").getAsInt() == patientIndex) {
                JsonArray flowsheets = state.getSeedSection("flowsheets").getAsJsonArray(patient.get("accountId").getAsString());
                return flowsheets == null ? new JsonArray() : flowsheets;
            }
        }
        return null;
    }

    private static int patientIndex(JsonObject body) {
        return body.has("PatientIndex") ? body.get("PatientIndex").getAsInt() : 0;
    }

    private static String text(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
