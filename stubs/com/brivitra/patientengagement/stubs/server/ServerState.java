/*
 * Stand-in for the organization's web server (tests and the start command only): the server's in-memory
 * state, seeded from seed.json beside this file - one organization, its users with their passwords and
 * patients - plus the sessions and one-time web tokens the handlers hand out.
 */
package com.brivitra.patientengagement.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ServerState {
    public static final Path SEED = Paths.get("stubs/com/brivitra/patientengagement/stubs/server/seed.json");

    /** A page a one-time web token opens, for the user it was issued to. */
    public static final class WebToken {
        public final String username;
        public final String destination;
        /** the index of the user's patient whose page it is; -1: the user's own */
        public final int patientIndex;

        WebToken(String username, String destination, int patientIndex) {
            this.username = username;
            this.destination = destination;
            this.patientIndex = patientIndex;
        }
    }

    private final JsonObject seed;
    private final JsonObject organization;
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, WebToken> webTokens = new ConcurrentHashMap<>();
    /** "deviceId token" -> username */
    private final Map<String, String> devices = new ConcurrentHashMap<>();

    ServerState(Path seedFile) throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        organization = seed.getAsJsonObject("organization");
        for (JsonElement user : seed.getAsJsonArray("users")) {
            JsonObject record = user.getAsJsonObject();
            users.put(record.get("username").getAsString().toLowerCase(), record);
        }
    }

    /** @return the path (under the organization URL) of the video for the key, or null */
    public String getVideoPath(String videoKey) {
        JsonElement path = seed.getAsJsonObject("videos").get(videoKey);
        return path == null ? null : path.getAsString();
    }

    /** @return the seed's appointments, each for one user's patient ("username", "patientIndex") */
    public JsonArray getAppointments() {
        return seed.has("appointments") ? seed.getAsJsonArray("appointments") : new JsonArray();
    }

    public JsonObject getOrganization() {
        return organization;
    }

    /** @return the seed's section of that name (an area's own seed data), or null */
    public JsonObject getSeedSection(String name) {
        return seed.getAsJsonObject(name);
    }

    /** @return the seed records of all users */
    public Collection<JsonObject> getUsers() {
        return users.values();
    }

    /** Registers a device for the user. @return the device's new login token */
    public String registerDevice(String username, String deviceId) {
        String token = UUID.randomUUID().toString();
        devices.put(deviceId + " " + token, getUser(username).get("username").getAsString());
        return token;
    }

    /** @return the user the device token was issued to on that device, or null */
    public String getDeviceUser(String deviceId, String deviceToken) {
        return devices.get(deviceId + " " + deviceToken);
    }

    /** @return the user's seed record, or null when there is no such user */
    public JsonObject getUser(String username) {
        return username == null ? null : users.get(username.toLowerCase());
    }

    public JsonArray getPatients(String username) {
        return getUser(username).getAsJsonArray("patients");
    }

    /** @return true when the user exists and the password is theirs */
    public boolean checkPassword(String username, String password) {
        JsonObject user = getUser(username);
        return user != null && user.get("password").getAsString().equals(password);
    }

    /** Opens a session for the user. @return its token, sent back as "Authorization: Bearer <token>" */
    public String openSession(String username) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, getUser(username).get("username").getAsString());
        return token;
    }

    public void closeSession(String token) {
        sessions.remove(token);
    }

    /** @return the user of the session with this token, or null */
    public String getSessionUser(String token) {
        return token == null ? null : sessions.get(token);
    }

    public String issueWebToken(String username, String destination, int patientIndex) {
        String token = UUID.randomUUID().toString();
        webTokens.put(token, new WebToken(username, destination, patientIndex));
        return token;
    }

    /** @return the web token's page, once; null when the token is unknown or used */
    public WebToken redeemWebToken(String token) {
        return token == null ? null : webTokens.remove(token);
    }
}
