/*
 * Stand-in for the organization's web server (tests and the start command only): the organization's terms and
 * conditions for its signed-in users (the text from the seed organization's "terms"), its own texts (its
 * "customStrings"), accepting the terms (kept on the user's record), and deactivating the account of a user who
 * declines them (the user's record says so, the session is closed and LoginHandler refuses the user's later logins).
 */
package com.brivitra.patientengagement.stubs.server;

import com.google.gson.JsonPrimitive;

public class OrgTermsHandler implements ServerHandler {
    @Override
    public void register(TestServer server) {
        ServerState state = server.getState();
        server.route("POST", "_2023/OrgTerms/Get", request -> state.getSessionUser(request.bearerToken()) == null
                ? TestServer.Response.status(401)
                : TestServer.Response.json(new JsonPrimitive(state.getOrganization().get("terms").getAsString())));
        server.route("POST", "_2023/CustomStrings/Get", request -> state.getSessionUser(request.bearerToken()) == null
                ? TestServer.Response.status(401) : TestServer.Response.json(state.getOrganization().get("customStrings")));
        server.route("POST", "_2023/OrgTerms/Accept", request -> {
            String user = state.getSessionUser(request.bearerToken());
            if (user == null) {
                return TestServer.Response.status(401);
            }
            state.getUser(user).addProperty("termsAccepted", true);
            return TestServer.Response.status(200);
        });
        server.route("POST", "_2023/Account/Deactivate", request -> {
            String user = state.getSessionUser(request.bearerToken());
            if (user == null) {
                return TestServer.Response.status(401);
            }
            state.getUser(user).addProperty("deactivated", true);
            state.closeSession(request.bearerToken());
            return TestServer.Response.status(200);
        });
    }
}
