/*
 * Stand-in for the organization's web server (tests and the start command only): the web-session
 * endpoints of the core area. A signed-in user (Bearer session token) gets a one-time web token for a page,
 * either as LoginTokenInfo {Token, Url} or inside a page URL; GET web/<page>?token=... (or with the token in the
 * X-Login-Token header) shows the page once, for the patient the token was asked for (PatientIndex), else for the user.
 */
package com.brivitra.patientengagement.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public class WebSessionHandler implements ServerHandler {
    private static final Set<String> ACCESS_TYPES = Set.of("2", "4", "7");

    @Override
    public void register(TestServer server) {
        ServerState state = server.getState();
        server.route("POST", "_2019/websession/logintoken", request -> {
            JsonObject body = request.json();
            String user = checkRequest(state, request, body);
            if (user == null) {
                return TestServer.Response.status(403);
            }
            String token = state.issueWebToken(user, body.get("Destination").getAsString(), patientIndex(body));
            JsonObject info = new JsonObject();
            info.addProperty("Token", token);
            info.addProperty("Url", pageUrl(server, body, null));
            return TestServer.Response.json(info);
        });
        TestServer.Route urlRoute = request -> {
            JsonObject body = request.json();
            String user = checkRequest(state, request, body);
            if (user == null) {
                return TestServer.Response.status(403);
            }
            String token = state.issueWebToken(user, body.get("Destination").getAsString(), patientIndex(body));
            return TestServer.Response.json(new JsonPrimitive(pageUrl(server, body, token)));
        };
        server.route("POST", "_2019/websession/pageurl", urlRoute);
        server.route("POST", "_2019/websession/websessionurl", urlRoute);
        server.routePrefix("GET", "web/", request -> {
            String page = request.path.substring(request.path.indexOf("/web/") + 5);
            ServerState.WebToken token = state.redeemWebToken(request.query.getOrDefault("token", request.header("X-Login-Token")));
            if (token == null || !token.destination.equals(page)) {
                return TestServer.Response.status(403);
            }
            String name = state.getUser(token.username).get("name").getAsString();
            for (JsonElement patient : state.getPatients(token.username)) {
                if (patient.getAsJsonObject().get("index").getAsInt() == token.patientIndex) {
                    name = patient.getAsJsonObject().get("name").getAsString();
                }
            }
            return TestServer.Response.html("<html><head><title>" + page + "</title></head><body><h1>" + page
                    + "</h1><p>" + name + "</p></body></html>");
        });
    }

    /**
     * @return the session's user when the session is valid, the access type known and the patient (if any)
     * one of the user's; else null
     */
    private static String checkRequest(ServerState state, TestServer.Request request, JsonObject body) {
        String user = state.getSessionUser(request.bearerToken());
        if (user == null || !ACCESS_TYPES.contains(body.get("AccessType").getAsString())) {
            return null;
        }
        if (body.has("PatientIndex")) {
            int index = patientIndex(body);
            boolean found = false;
            for (JsonElement patient : state.getPatients(user)) {
                found |= patient.getAsJsonObject().get("index").getAsInt() == index;
            }
            if (!found) {
                return null;
            }
        }
        return user;
    }

    private static int patientIndex(JsonObject body) {
        return body.has("PatientIndex") ? body.get("PatientIndex").getAsInt() : -1;
    }

    private static String pageUrl(TestServer server, JsonObject body, String token) {
        StringBuilder url = new StringBuilder(server.getOrganizationUrl()).append("web/").append(body.get("Destination").getAsString()).append('?');
        if (token != null) {
            url.append("token=").append(token);
        }
        for (JsonElement parameter : body.getAsJsonArray("QueryParameters")) {
            JsonObject p = parameter.getAsJsonObject();
            if (url.charAt(url.length() - 1) != '?') {
                url.append('&');
            }
            url.append(encode(p.get("name").getAsString())).append('=')
                    .append(p.get("value") == null || p.get("value").isJsonNull() ? "" : encode(p.get("value").getAsString()));
        }
        return url.toString();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
