/*
 * Stand-in for the organization's web server (tests and the start command only): the home page's menus.
 * A signed-in user (Bearer session token) gets, for each of their patients, the organization's menu (seed
 * "organization.menu") with the entries marked as quick links, and can post the menu's audit events, which
 * the handler keeps.
 */
package com.brivitra.patientengagement.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MenuHandler implements ServerHandler {
    /** The menu audit events posted, oldest first: {User, Action, SearchText}. */
    public final List<JsonObject> auditEvents = new CopyOnWriteArrayList<>();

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
            String user = state.getSessionUser(request.bearerToken());
            if (user == null) {
                return TestServer.Response.status(401);
            }
            JsonObject body = request.json();
            JsonObject event = new JsonObject();
            event.addProperty("User", user);
            event.add("Action", body.get("Action"));
            event.add("SearchText", body.get("SearchText"));
            auditEvents.add(event);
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
