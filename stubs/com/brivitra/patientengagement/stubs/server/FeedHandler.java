/*
 * Stand-in for the organization's web server (tests and the start command only): the home feed. A signed-in
 * user (Bearer session token) gets the cards of each asked-for person (seed "users[].feed", keyed by account
 * id), with a dismiss URI on the cards' invisible-post actions; the organizations whose part failed; the
 * organization's explore-more pager and the user's linked accounts. Dismissing a card or answering an
 * appointment offer changes the user's cards; button presses are kept as audit records.
 */
package com.brivitra.patientengagement.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeedHandler implements ServerHandler {
    private static final String DISMISS = "_2019/homepage/feed/dismiss";

    /** The card button presses audited, oldest first: the posted body and the user. */
    public final List<JsonObject> auditRecords = new CopyOnWriteArrayList<>();

    @Override
    public void register(TestServer server) {
        ServerState state = server.getState();
        server.route("POST", "_2019/homepage/feed", request -> {
            JsonObject user = state.getUser(state.getSessionUser(request.bearerToken()));
            if (user == null) {
                return TestServer.Response.status(401);
            }
            JsonArray subjects = new JsonArray();
            for (JsonElement personId : request.json().getAsJsonArray("PersonIds")) {
                JsonObject patient = patient(user, personId.getAsString());
                if (patient != null) {
                    subjects.add(subject(user, patient));
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("Subjects", subjects);
            reply.add("FailedOrganizations", user.get("failedOrganizations"));
            return TestServer.Response.json(reply);
        });
        server.route("POST", DISMISS, request -> {
            JsonObject user = state.getUser(state.getSessionUser(request.bearerToken()));
            if (user == null) {
                return TestServer.Response.status(401);
            }
            return TestServer.Response.status(removeCard(user, "Id", request.query.get("ItemId")) ? 200 : 404);
        });
        server.route("POST", "_2019/homepage/feed/audit", request -> {
            String user = state.getSessionUser(request.bearerToken());
            if (user == null) {
                return TestServer.Response.status(401);
            }
            JsonObject record = request.json();
            record.addProperty("User", user);
            auditRecords.add(record);
            return TestServer.Response.json(new JsonObject());
        });
        server.route("POST", "_2019/homepage/fastpass/respond", request -> {
            JsonObject user = state.getUser(state.getSessionUser(request.bearerToken()));
            if (user == null) {
                return TestServer.Response.status(401);
            }
            JsonObject body = request.json();
            return TestServer.Response.json(respond(user, body.get("OfferId").getAsString(), body.get("RequestType").getAsString()));
        });
        server.route("POST", "_2019/homepage/exploremore", request -> state.getSessionUser(request.bearerToken()) == null
                ? TestServer.Response.status(401)
                : TestServer.Response.json(state.getOrganization().get("exploreMore")));
        server.route("POST", "_2019/homepage/linkedaccounts", request -> {
            JsonObject user = state.getUser(state.getSessionUser(request.bearerToken()));
            return user == null ? TestServer.Response.status(401) : TestServer.Response.json(user.get("linkedAccounts"));
        });
    }

    private static JsonObject patient(JsonObject user, String accountId) {
        for (JsonElement patient : user.getAsJsonArray("patients")) {
            if (patient.getAsJsonObject().get("accountId").getAsString().equals(accountId)) {
                return patient.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject subject(JsonObject user, JsonObject patient) {
        String accountId = patient.get("accountId").getAsString();
        JsonArray items = new JsonArray();
        JsonArray cards = user.getAsJsonObject("feed").getAsJsonArray(accountId);
        for (JsonElement card : cards == null ? new JsonArray() : cards) {
            JsonObject item = card.getAsJsonObject().deepCopy();
            if (item.has("Actions")) {
                for (JsonElement action : item.getAsJsonArray("Actions")) {
                    if (action.getAsJsonObject().get("UriType").getAsString().equals("INVISIBLE_POST")) {
                        action.getAsJsonObject().addProperty("Uri", DISMISS + "?ItemId=" + item.get("Id").getAsString());
                    }
                }
            }
            items.add(item);
        }
        JsonObject subject = new JsonObject();
        subject.addProperty("PersonId", accountId);
        subject.addProperty("ZeroStateText", "Nothing new for " + patient.get("name").getAsString() + ".");
        subject.add("Items", items);
        return subject;
    }

    /** Removes the user's first card whose field has the value. @return true when one was removed */
    private static boolean removeCard(JsonObject user, String field, String value) {
        for (Map.Entry<String, JsonElement> person : user.getAsJsonObject("feed").entrySet()) {
            for (Iterator<JsonElement> cards = person.getValue().getAsJsonArray().iterator(); cards.hasNext(); ) {
                JsonObject card = cards.next().getAsJsonObject();
                if (card.has(field) && card.get(field).getAsString().equals(value)) {
                    cards.remove();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An active offer is answered: declined, it leaves the cards; accepted, it stays as accepted and the
     * visit it replaces leaves. Any other offer fails.
     */
    private static JsonObject respond(JsonObject user, String offerId, String requestType) {
        JsonObject reply = new JsonObject();
        reply.addProperty("RequestType", requestType);
        JsonObject offer = null;
        for (Map.Entry<String, JsonElement> person : user.getAsJsonObject("feed").entrySet()) {
            for (JsonElement card : person.getValue().getAsJsonArray()) {
                if (offerId.equals(card.getAsJsonObject().has("OfferId") ? card.getAsJsonObject().get("OfferId").getAsString() : null)) {
                    offer = card.getAsJsonObject();
                }
            }
        }
        if (offer == null || !offer.get("OfferStatus").getAsString().equals("ACTIVE")) {
            reply.addProperty("Status", "FAILURE");
            reply.addProperty("Message", "This offer is no longer available.");
            return reply;
        }
        if (requestType.equals("ACCEPT")) {
            offer.addProperty("OfferStatus", "ACCEPTED");
            if (offer.has("ExistingAppointmentCsn")) {
                removeCard(user, "Csn", offer.get("ExistingAppointmentCsn").getAsString());
            }
            reply.addProperty("Message", "Your visit was moved to the earlier time.");
        } else {
            removeCard(user, "OfferId", offerId);
        }
        reply.addProperty("Status", "SUCCESS");
        return reply;
    }
}
