/*
 * Stand-in for Google's web API for fitness data (tests and the start command only), served by the server
 * stand-in under "<organization URL>google/"; the app reaches it through its Google base-URL setting
 * (GoogleFitApiClient.BASE_URL_KEY). The OAuth token endpoint trades a server auth code that the sign-in stand-in
 * handed out (ShadowGoogleSignIn) or a refresh token it issued for tokens, for the app's client id and secret from
 * the seed's "google". The Fit data sets answer the data points added for the account (addDataPoint) by the
 * bearer's access token: a time range ("point") or the points after a page token ("insertedDataPoint").
 */
package com.brivitra.patientengagement.stubs.server;

import com.brivitra.patientengagement.stubs.googlefit.ShadowGoogleSignIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleFitHandler implements ServerHandler {
    public static final String PATH = "google/";
    private static final String DATA_SOURCES = PATH + "fitness/v1/users/me/dataSources/";

    /** refresh token -> email; access token -> email */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** "email dataSourceId" -> data points */
    private final Map<String, List<JsonObject>> points = new ConcurrentHashMap<>();

    /** Adds a data point to the account's data source; values are the point's value list in order. */
    public void addDataPoint(String email, String dataSourceId, long endMillis, String valueKey, Number... values) {
        JsonObject point = new JsonObject();
        point.addProperty("startTimeNanos", endMillis + "000000");
        point.addProperty("endTimeNanos", endMillis + "000000");
        point.addProperty("originDataSourceId", "raw:" + dataSourceId);
        JsonArray valueList = new JsonArray();
        for (Number value : values) {
            JsonObject entry = new JsonObject();
            entry.addProperty(valueKey, value);
            valueList.add(entry);
        }
        point.add("value", valueList);
        points.computeIfAbsent(email + " " + dataSourceId, key -> new ArrayList<>()).add(point);
    }

    @Override
    public void register(TestServer server) {
        JsonObject google = server.getState().getSeedSection("google");
        server.route("POST", PATH + "oauth2/v4/token", request -> {
            Map<String, String> form = TestServer.parseQuery(request.body);
            if (!google.get("clientId").getAsString().equals(form.get("client_id"))
                    || !google.get("clientSecret").getAsString().equals(form.get("client_secret"))) {
                return TestServer.Response.status(401);
            }
            String email;
            String refreshToken;
            // Any grant_type other than authorization_code is handled as a refresh here, unlike
            // Google, which refuses a grant type it does not support.
            if ("authorization_code".equals(form.get("grant_type"))) {
                email = ShadowGoogleSignIn.redeemAuthCode(form.get("code"));
                refreshToken = UUID.randomUUID().toString();
                if (email != null) {
                    refreshTokens.put(refreshToken, email);
                }
            } else {
                refreshToken = form.get("refresh_token");
                email = refreshToken == null ? null : refreshTokens.get(refreshToken);
            }
            if (email == null) {
                return TestServer.Response.status(400);
            }
            String accessToken = UUID.randomUUID().toString();
            // Access tokens here stay valid for good and the expires_in of 3600 is never checked,
            // unlike Google, whose access tokens stop working once that time has passed.
            accessTokens.put(accessToken, email);
            JsonObject reply = new JsonObject();
            reply.addProperty("access_token", accessToken);
            reply.addProperty("expires_in", 3600);
            reply.addProperty("refresh_token", refreshToken);
            return TestServer.Response.json(reply);
        });
        server.routePrefix("GET", DATA_SOURCES, request -> {
            String email = accessTokens.get(String.valueOf(request.bearerToken()));
            if (email == null) {
                return TestServer.Response.status(401);
            }
            String rest = request.path.substring(request.path.indexOf(DATA_SOURCES) + DATA_SOURCES.length());
            String dataSourceId = rest.substring(0, rest.indexOf('/'));
            List<JsonObject> sourcePoints = points.getOrDefault(email + " " + dataSourceId, new ArrayList<>());
            JsonArray answer = new JsonArray();
            JsonObject reply = new JsonObject();
            if (rest.contains("/datasets/")) {
                String[] range = rest.substring(rest.indexOf("/datasets/") + 10).split("-");
                for (JsonObject point : sourcePoints) {
                    long end = Long.parseLong(point.get("endTimeNanos").getAsString());
                    if (end >= Long.parseLong(range[0]) && end <= Long.parseLong(range[1])) {
                        answer.add(point);
                    }
                }
                reply.add("point", answer);
            } else {
                long after = Long.parseLong(request.query.getOrDefault("pageToken", "0"));
                long newest = after;
                for (JsonObject point : sourcePoints) {
                    long end = Long.parseLong(point.get("endTimeNanos").getAsString());
                    if (end > after) {
                        answer.add(point);
                        newest = Math.max(newest, end);
                    }
                }
                reply.add("insertedDataPoint", answer);
                reply.addProperty("nextPageToken", String.valueOf(newest));
            }
            return TestServer.Response.json(reply);
        });
    }
}
