/*
 * Stand-in for the organization's web server (tests and the start command only): the home page's menus.
 * A signed-in user (Bearer session token) gets, for each of their patients, the organization's menu (seed
 * "organization.menu") with the entries marked as quick links, and can post the menu's audit events.
 */
package com.brivitra.patientengagement.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class MenuHandler implements ServerHandler {
    @Override
    public void register(TestServer server) {
        ServerState state = server.getState();
        server.route("POST", "_2019/homepage/menus", request -> {
            String user = state.getSessionUser(request.bearerToken());
            if (user == null) {
                return TestServer.Response.status(401);
            }
            JsonArray menus = new JsonArray();
            for (JsonElement patient : state.getPatients(user)) {
                menus.add(personMenu(state, patient.getAsJsonObject()));
            }
            JsonObject reply = new JsonObject();
            reply.add("Menus", menus);
            return TestServer.Response.json(reply);
        });
        server.route("POST", "_2019/homepage/menuaudit", request -> {
            if (state.getSessionUser(request.bearerToken()) == null) {
                return TestServer.Response.status(401);
            }
            return TestServer.Response.json(new JsonObject());
        });
    }

    private static JsonObject personMenu(ServerState state, JsonObject patient) {
        JsonArray groups = new JsonArray();
        JsonArray quickLinks = new JsonArray();
        for (JsonElement seedGroup : state.getOrganization().getAsJsonArray("menu")) {
            JsonArray items = new JsonArray();
            for (JsonElement seedItem : seedGroup.getAsJsonObject().getAsJsonArray("items")) {
                JsonObject entry = seedItem.getAsJsonObject();
                JsonObject item = new JsonObject();
                item.add("Name", entry.get("name"));
                item.add("LaunchUri", entry.get("launchUri"));
                item.add("ApplicationKey", entry.get("applicationKey"));
                items.add(item);
                if (entry.has("quickLink") && entry.get("quickLink").getAsBoolean()) {
                    quickLinks.add(item);
                }
            }
            JsonObject group = new JsonObject();
            group.add("Name", seedGroup.getAsJsonObject().get("name"));
            group.add("Items", items);
            groups.add(group);
        }
        JsonObject menu = new JsonObject();
        menu.add("PersonId", patient.get("accountId"));
        menu.add("Title", patient.get("name"));
        menu.add("Groups", groups);
        menu.add("QuickLinks", quickLinks);
        return menu;
    }
}
