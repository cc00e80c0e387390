/*
 * Stand-in for the organization's web server (tests and the start command only): the phonebook, the list of
 * organizations the app can sign in to, answered from the ServerState's organization and the seed's other
 * "phonebook" organizations (their servers, a path of this host, are not this stand-in; they have no sign-up page).
 * The app reaches it through its custom server address setting, which names "<organization URL>phonebook".
 */
package com.brivitra.patientengagement.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class PhonebookHandler implements ServerHandler {
    @Override
    public void register(TestServer server) {
        server.route("GET", "phonebook", request -> {
            JsonObject organization = server.getState().getOrganization();
            JsonObject entry = new JsonObject();
            entry.addProperty("OrgId", organization.get("id").getAsString());
            entry.addProperty("Name", organization.get("name").getAsString());
            entry.addProperty("WebsiteName", organization.get("websiteName").getAsString());
            entry.addProperty("Url", server.getOrganizationUrl());
            entry.add("Features", organization.getAsJsonArray("features"));
            entry.addProperty("SignUpUrl", server.getOrganizationUrl() + "account/signup");
            entry.addProperty("UsernameRecoveryUrl", server.getOrganizationUrl() + "account/recoverusername");
            entry.addProperty("PasswordRecoveryUrl", server.getOrganizationUrl() + "account/recoverpassword");
            JsonArray organizations = new JsonArray();
            organizations.add(entry);
            for (JsonElement other : server.getState().getSeedSection("phonebook").getAsJsonArray("organizations")) {
                JsonObject listed = other.getAsJsonObject().deepCopy();
                listed.addProperty("Url", server.getBaseUrl() + listed.get("Url").getAsString());
                organizations.add(listed);
            }
            JsonObject reply = new JsonObject();
            reply.add("Organizations", organizations);
            return TestServer.Response.json(reply);
        });
    }
}
