/*
 * Stand-in for the organization's web server (tests and the start command only): the organization's terms and
 * conditions for its signed-in users (the text from the seed organization's "terms"), its own texts (its
 * "customStrings"), accepting the terms, and deactivating the account of a user who declines them (the session is
 * closed).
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
        server.route("POST", "_2023/OrgTerms/Accept", request -> TestServer.Response.status(
                state.getSessionUser(request.bearerToken()) == null ? 401 : 200));
        server.route("POST", "_2023/Account/Deactivate", request -> {
            if (state.getSessionUser(request.bearerToken()) == null) {
                return TestServer.Response.status(401);
            }
            state.closeSession(request.bearerToken());
            return TestServer.Response.status(200);
        });
    }
}
