/*
 * Stand-in for the organization's web server (tests and the start command only): the core area's video
 * look-up. A signed-in user asks for the video of a key and gets its URL, or {} when there is none.
 */
package com.brivitra.patientengagement.stubs.server;

import com.google.gson.JsonObject;

public class VideoHandler implements ServerHandler {
    @Override
    public void register(TestServer server) {
        ServerState state = server.getState();
        server.route("POST", "_2019/videos/getvideo", request -> {
            if (state.getSessionUser(request.bearerToken()) == null) {
                return TestServer.Response.status(403);
            }
            String path = state.getVideoPath(request.json().get("VideoKey").getAsString());
            JsonObject response = new JsonObject();
            if (path != null) {
                response.addProperty("VideoUrl", server.getOrganizationUrl() + path);
            }
            return TestServer.Response.json(response);
        });
    }
}
