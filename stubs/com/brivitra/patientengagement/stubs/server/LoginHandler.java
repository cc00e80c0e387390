/*
 * Stand-in for the organization's web server (tests and the start command only): the login area's endpoints.
 * The authenticate calls (password, passkey, device token, token and OAuth token forms) check the posted
 * credentials against the ServerState and answer {LoginStatus, UserData}: a good login opens a session whose
 * token is the user's Ticket (UserData also carries the user's own security points), a bad one, or one of a
 * deactivated account (OrgTermsHandler), gets InvalidCredentials. The organization URL is its users' home; the same calls under "<organization URL>central/"
 * (a central login server) answer RedirectToHome with the URL of the call at home. The patient-accesses call lists
 * the patients of the session's user. Passkeys: the options for
 * a new passkey (a signed-in user's) or for a passkey login carry a one-time challenge; a registration must answer
 * its user's challenge and is kept with that user (credential id -> public key), and a passkey login must answer a
 * login challenge, signed (authenticator data and client data hash) with the key registered under its id.
 */
package com.brivitra.patientengagement.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoginHandler implements ServerHandler {
    private static final String CENTRAL = "central/";
    /** the passkey challenges handed out: challenge -> the user it was issued to ("" for a login) */
    private final Map<String, String> challenges = new ConcurrentHashMap<>();

    /** Finds the user a request's credentials belong to; null when they belong to nobody. */
    private interface Credentials {
        String userOf(JsonObject body) throws Exception;
    }

    @Override
    public void register(TestServer server) {
        ServerState state = server.getState();
        authenticate(server, "/authenticate",
                body -> state.checkPassword(text(body, "Username"), text(body, "Password")) ? text(body, "Username") : null);
        authenticate(server, "_2025/Passkey/Authenticate", body -> passkeyUser(state, body));
        authenticate(server, "_2015/auth/device/authenticate", body -> {
            String user = state.getDeviceUser(text(body, "DeviceID"), text(body, "DeviceToken"));
            return user != null && user.equalsIgnoreCase(text(body, "Username")) ? user : null;
        });
        Credentials sessionToken = body -> state.getSessionUser(text(body, "Token"));
        authenticate(server, "_2021/token/authenticate", sessionToken);
        authenticate(server, "_2016/token/authenticate", body -> {
            String user = sessionToken.userOf(body);
            return user != null && user.equalsIgnoreCase(text(body, "Username")) ? user : null;
        });
        authenticate(server, "_2021/oauthtoken/authenticate", sessionToken);

        String rpId = URI.create(server.getOrganizationUrl()).getHost();
        server.route("POST", "_2025/Passkey/RegistrationOptions", request -> {
            String user = state.getSessionUser(request.bearerToken());
            if (user == null) {
                return TestServer.Response.status(401);
            }
            JsonObject options = challenge(user);
            JsonObject rp = new JsonObject();
            rp.addProperty("id", rpId);
            rp.addProperty("name", state.getOrganization().get("name").getAsString());
            options.add("rp", rp);
            JsonObject account = new JsonObject();
            account.addProperty("id", encode(user.getBytes()));
            account.addProperty("name", user);
            account.addProperty("displayName", state.getUser(user).get("name").getAsString());
            options.add("user", account);
            options.add("pubKeyCredParams", JsonParser.parseString("[{\"type\":\"public-key\",\"alg\":-7}]"));
            return TestServer.Response.json(options);
        });
        server.route("POST", "_2025/Passkey/Register", request -> {
            String user = state.getSessionUser(request.bearerToken());
            if (user == null) {
                return TestServer.Response.status(401);
            }
            JsonObject credential = JsonParser.parseString(text(request.json(), "RegistrationResponse")).getAsJsonObject();
            JsonObject response = credential.getAsJsonObject("response");
            boolean answered = answers(response, "webauthn.create", user);
            if (answered) {
                JsonObject record = state.getUser(user);
                if (!record.has("passkeys")) {
                    record.add("passkeys", new JsonObject());
                }
                record.getAsJsonObject("passkeys").add(text(credential, "id"), response.get("publicKey"));
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("Success", answered);
            return TestServer.Response.json(reply);
        });
        server.route("POST", "_2025/Passkey/AuthenticationOptions", request -> {
            JsonObject options = challenge("");
            options.addProperty("rpId", rpId);
            return TestServer.Response.json(options);
        });

        server.route("POST", "_2021/PatientAccess/GetPatientAccesses", request -> {
            String user = state.getSessionUser(request.bearerToken());
            if (user == null) {
                return TestServer.Response.status(401);
            }
            JsonObject reply = new JsonObject();
            reply.add("PatientAccesses", patients(state, user, request.json().get("IncludeSelf").getAsBoolean()));
            return TestServer.Response.json(reply);
        });
    }

    private static void authenticate(TestServer server, String path, Credentials credentials) {
        ServerState state = server.getState();
        String homeUrl = server.getOrganizationUrl() + path;
        server.route("POST", path, request -> {
            String user = credentials.userOf(request.json());
            if (user != null && state.getUser(user).has("deactivated")) {
                user = null;
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("LoginStatus", user == null ? "InvalidCredentials" : "Success");
            if (user != null) {
                reply.add("UserData", userData(state, user, server.getOrganizationUrl()));
            }
            return TestServer.Response.json(reply);
        });
        server.route("POST", CENTRAL + path, request -> {
            JsonObject home = new JsonObject();
            home.addProperty("HomeUrl", homeUrl);
            JsonObject reply = new JsonObject();
            reply.addProperty("LoginStatus", "RedirectToHome");
            reply.add("UserData", home);
            return TestServer.Response.json(reply);
        });
    }

    /** The user who registered the passkey of the posted credential id, when the assertion is signed with its key. */
    private String passkeyUser(ServerState state, JsonObject body) throws Exception {
        String id = text(body, "Id");
        JsonObject assertion = JsonParser.parseString(text(body, "AuthenticatorAssertion")).getAsJsonObject();
        for (JsonObject user : state.getUsers()) {
            JsonObject passkeys = user.getAsJsonObject("passkeys");
            if (passkeys != null && passkeys.has(id) && id.equals(text(body, "RawId")) && answers(assertion, "webauthn.get", "")) {
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(decode(passkeys.get(id).getAsString()))));
                signature.update(decode(text(assertion, "authenticatorData")));
                signature.update(MessageDigest.getInstance("SHA-256").digest(decode(text(assertion, "clientDataJSON"))));
                return signature.verify(decode(text(assertion, "signature"))) ? user.get("username").getAsString() : null;
            }
        }
        return null;
    }

    /** New passkey options: a one-time challenge for {@code user}. */
    private JsonObject challenge(String user) {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String challenge = encode(random);
        challenges.put(challenge, user);
        JsonObject options = new JsonObject();
        options.addProperty("challenge", challenge);
        return options;
    }

    /** True when the response's client data is of {@code type} and answers a challenge issued to {@code user} (used up). */
    private boolean answers(JsonObject response, String type, String user) {
        JsonObject clientData = JsonParser.parseString(new String(decode(text(response, "clientDataJSON")))).getAsJsonObject();
        return type.equals(text(clientData, "type")) && user.equals(challenges.remove(text(clientData, "challenge")));
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] decode(String text) {
        return Base64.getUrlDecoder().decode(text);
    }

    private static JsonObject userData(ServerState state, String username, String homeUrl) {
        JsonObject user = state.getUser(username);
        JsonObject data = new JsonObject();
        data.addProperty("AuthUsername", user.get("username").getAsString());
        data.addProperty("LegalName", user.get("name").getAsString());
        data.addProperty("Nickname", user.get("name").getAsString());
        data.addProperty("IsPatient", hasOwnRecord(state, username));
        data.addProperty("Ticket", state.openSession(username));
        data.addProperty("Method", user.get("ticketEncryptionMethod").getAsInt());
        data.addProperty("HomeUrl", homeUrl);
        data.addProperty("AccountId", state.getPatients(username).get(0).getAsJsonObject().get("accountId").getAsString());
        data.add("PatientAccesses", patients(state, username, true));
        if (user.has("securityPoints")) {
            data.add("SecurityPoints", user.get("securityPoints"));
        }
        for (Map.Entry<String, JsonElement> mask : user.getAsJsonObject("features").entrySet()) {
            data.add("Available" + mask.getKey() + "Features", mask.getValue());
        }
        return data;
    }

    /** The user's patients; index 0 is the user's own record, left out unless {@code includeSelf}. */
    private static JsonArray patients(ServerState state, String username, boolean includeSelf) {
        JsonArray patients = new JsonArray();
        for (JsonElement element : state.getPatients(username)) {
            JsonObject patient = element.getAsJsonObject();
            if (includeSelf || patient.get("index").getAsInt() != 0) {
                JsonObject access = new JsonObject();
                access.addProperty("LegalName", patient.get("name").getAsString());
                access.addProperty("Nickname", patient.get("name").getAsString());
                access.addProperty("PatientIndex", patient.get("index").getAsInt());
                if (patient.has("securityPoints")) {
                    access.add("SecurityPoints", patient.get("securityPoints"));
                }
                access.addProperty("AccountId", patient.get("accountId").getAsString());
                patients.add(access);
            }
        }
        return patients;
    }

    /** A user is a patient when the user's own record (index 0) is among their patients. */
    private static boolean hasOwnRecord(ServerState state, String username) {
        for (JsonElement patient : state.getPatients(username)) {
            if (patient.getAsJsonObject().get("index").getAsInt() == 0) {
                return true;
            }
        }
        return false;
    }

    private static String text(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
