/*
 * Stand-in for the organization's web server (tests and the start command only): the external-account and
 * readings endpoints of the health-data area. What each source (GoogleFit, HealthConnect, BluetoothLowEnergy)
 * allows comes from the seed's "externalAccounts"; the links are kept per user and patient. A signed-in user
 * (Bearer session token) links and unlinks devices and reads the account of a source; a link's readings are
 * posted under the organization link id the link call answered, checked against the rows the source allows.
 */
package com.brivitra.patientengagement.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ExternalAccountHandler implements ServerHandler {
    /** A patient's link at the organization: its id and, per source, the devices linked. */
    public static final class Link {
        public final String id = UUID.randomUUID().toString();
        public final Map<String, JsonArray> devices = new ConcurrentHashMap<>();
        /** Readings taken, per source */
        public final Map<String, JsonArray> readings = new ConcurrentHashMap<>();
    }

    /** "username#patientIndex" -> the patient's link */
    private final Map<String, Link> links = new ConcurrentHashMap<>();

    /** @return the patient's link, or null before anything was linked */
    public Link getLink(String username, int patientIndex) {
        return links.get(username + "#" + patientIndex);
    }

    /** The patient's account gets a device linked for the source from another phone, as that phone's app would link it. */
    public void linkDevice(String username, int patientIndex, String source, String deviceId, String name, String hostDeviceId) {
        JsonObject device = new JsonObject();
        device.addProperty("DeviceId", deviceId);
        device.addProperty("Name", name);
        device.addProperty("Source", source.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase()); // the app's constant name
        device.addProperty("HostDeviceId", hostDeviceId);
        links.computeIfAbsent(username + "#" + patientIndex, key -> new Link()).devices.computeIfAbsent(source, key -> new JsonArray()).add(device);
    }

    @Override
    public void register(TestServer server) {
        ServerState state = server.getState();
        JsonObject sources = state.getSeedSection("externalAccounts");

        server.route("POST", "_2014/ExternalAccounts/LinkDevice", request -> {
            String user = state.getSessionUser(request.bearerToken());
            if (user == null) {
                return TestServer.Response.status(401);
            }
            JsonObject body = request.json();
            String source = text(body, "Source");
            JsonObject reply = new JsonObject();
            JsonObject config = sources.getAsJsonObject(source);
            if (config == null || !config.get("allowLinking").getAsBoolean() || !body.has("Device")) {
                reply.addProperty("Status", "FAILURE");
                return TestServer.Response.json(reply);
            }
            Link link = links.computeIfAbsent(user + "#" + patientIndex(body), key -> new Link());
            JsonObject device = body.getAsJsonObject("Device").deepCopy();
            String externalLinkId = UUID.randomUUID().toString();
            device.addProperty("HostDeviceId", request.header("X-Epic-DeviceID"));
            device.addProperty("EncryptedId", externalLinkId);
            JsonArray devices = link.devices.computeIfAbsent(source, key -> new JsonArray());
            remove(devices, text(device, "DeviceId"));
            devices.add(device);
            reply.addProperty("Status", "SUCCESS");
            reply.addProperty("OrganizationId", link.id);
            reply.addProperty("ExternalLinkId", externalLinkId);
            return TestServer.Response.json(reply);
        });

        server.route("POST", "_2014/ExternalAccounts/UnlinkDevice", request -> {
            String user = state.getSessionUser(request.bearerToken());
            if (user == null) {
                return TestServer.Response.status(401);
            }
            JsonObject body = request.json();
            Link link = links.get(user + "#" + patientIndex(body));
            JsonArray devices = link == null ? null : link.devices.get(text(body, "Source"));
            JsonObject reply = new JsonObject();
            reply.addProperty("Status", devices != null && remove(devices, text(body, "DeviceId")) ? "SUCCESS" : "FAILURE");
            return TestServer.Response.json(reply);
        });

        server.route("POST", "_2014/ExternalAccounts/GetAccountInfo", request -> {
            String user = state.getSessionUser(request.bearerToken());
            if (user == null) {
                return TestServer.Response.status(401);
            }
            JsonObject body = request.json();
            String source = text(body, "Source");
            JsonObject config = sources.getAsJsonObject(source);
            JsonObject reply = new JsonObject();
            if (config == null) {
                reply.addProperty("Status", "FAILURE");
                return TestServer.Response.json(reply);
            }
            Link link = links.get(user + "#" + patientIndex(body));
            JsonArray devices = link == null ? null : link.devices.get(source);
            boolean linked = devices != null && devices.size() > 0;
            JsonObject linkInformation = new JsonObject();
            linkInformation.addProperty("IsLinked", linked);
            linkInformation.addProperty("IsConnected", linked);
            linkInformation.addProperty("IsStarted", linked);
            linkInformation.addProperty("IsCompleted", linked);
            JsonObject info = new JsonObject();
            info.addProperty("IsAllowExternalAccountLinking", config.get("allowLinking").getAsBoolean());
            info.add("LinkInformation", linkInformation);
            info.add("LinkedDevices", devices == null ? new JsonArray() : devices.deepCopy());
            info.addProperty("MaxSyncDays", config.get("maxSyncDays").getAsInt());
            info.add("AllowedRows", config.getAsJsonArray("rows").deepCopy());
            reply.addProperty("Status", "SUCCESS");
            reply.add("AccountInfo", info);
            return TestServer.Response.json(reply);
        });

        server.route("POST", "_2014/Flowsheets/AddExternalReadings", request -> {
            JsonObject body = request.json();
            String source = text(body, "DevicePlatform");
            Link link = findLink(text(body, "ExternalLinkID"));
            JsonArray devices = link == null ? null : link.devices.get(source);
            JsonObject reply = new JsonObject();
            if (devices == null || devices.size() == 0) {
                reply.addProperty("Status", "DISCONNECTED");
                return TestServer.Response.json(reply);
            }
            List<String> allowedRows = new ArrayList<>();
            for (JsonElement row : sources.getAsJsonObject(source).getAsJsonArray("rows")) {
                allowedRows.add(row.getAsJsonObject().get("RowType").getAsString());
            }
            JsonArray taken = link.readings.computeIfAbsent(source, key -> new JsonArray());
            int valid = 0;
            int invalid = 0;
            for (JsonElement element : body.getAsJsonArray("Readings")) {
                JsonObject reading = element.getAsJsonObject();
                if (allowedRows.contains(text(reading, "DataType")) && reading.has("Value") && !text(reading, "InstantTaken").isEmpty()) {
                    taken.add(reading);
                    valid++;
                } else {
                    invalid++;
                }
            }
            reply.addProperty("Status", invalid == 0 ? "SUCCESS" : valid == 0 ? "INVALID-DATA" : "PARTIAL-SUCCESS");
            return TestServer.Response.json(reply);
        });
    }

    private Link findLink(String linkId) {
        for (Link link : links.values()) {
            if (link.id.equals(linkId)) {
                return link;
            }
        }
        return null;
    }

    /** Removes the devices with that id, device link id or host phone. @return true when one was removed */
    private static boolean remove(JsonArray devices, String id) {
        boolean removed = false;
        for (int i = devices.size() - 1; i >= 0; i--) {
            JsonObject device = devices.get(i).getAsJsonObject();
            if (id.equals(text(device, "DeviceId")) || id.equals(text(device, "EncryptedId")) || id.equals(text(device, "HostDeviceId"))) {
                devices.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    private static int patientIndex(JsonObject body) {
        return body.has("PatientIndex") ? body.get("PatientIndex").getAsInt() : 0;
    }

    private static String text(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
