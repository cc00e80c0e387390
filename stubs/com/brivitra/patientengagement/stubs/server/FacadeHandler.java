/*
 * Stand-in for the organization's web server (tests and the start command only): the endpoints the app's
 * component facade reaches. The organization's theme (GET theme, from the seed's organization), its sign-up and
 * account recovery pages (GET account/<page>, which the phonebook entry links to), and feature-usage metrics
 * (POST _2020/audit/featuremetric, taken from a signed-in user when the metric is one the server knows).
 */
package com.brivitra.patientengagement.stubs.server;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

public class FacadeHandler implements ServerHandler {
    private static final Map<String, String> PAGES = Map.of(
            "signup", "Sign up",
            "recoverusername", "Find your username",
            "recoverpassword", "Reset your password");
    private static final Set<String> METRICS = Set.of(
            "MOBILE_GO_TO_LOGIN_PAGE", "MOBILE_GO_TO_SIGNUP", "MOBILE_JUMP_TO_ACCOUNT", "HEALTH_CONNECT_BACKGROUND_ACCESS_PD_SHOWN",
            "HEALTH_CONNECT_BACKGROUND_ACCESS_PD_ACCEPTED", "HEALTH_CONNECT_BACKGROUND_ACCESS_PERMISSION_GRANTED");

    @Override
    public void register(TestServer server) {
        ServerState state = server.getState();
        server.route("GET", "theme", request -> {
            JsonObject theme = state.getOrganization().getAsJsonObject("theme");
            return theme == null ? TestServer.Response.status(404) : TestServer.Response.json(theme);
        });
        server.routePrefix("GET", "account/", request -> {
            String page = request.path.substring(request.path.indexOf("/account/") + 9);
            String title = PAGES.get(page);
            if (title == null) {
                return TestServer.Response.status(404);
            }
            String organization = state.getOrganization().get("name").getAsString();
            return TestServer.Response.html("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
                    + organization + "</p></body></html>");
        });
        server.route("POST", "_2020/audit/featuremetric", request -> {
            if (state.getSessionUser(request.bearerToken()) == null) {
                return TestServer.Response.status(403);
            }
            String metric = request.json().has("Metric") ? request.json().get("Metric").getAsString() : null;
            return TestServer.Response.status(METRICS.contains(metric) ? 200 : 400);
        });
    }
}
