/*
 * Builds the home feed's authenticated calls to the organization's server without running them.
 * Each method gets a WebService from request, adds its parameters, and returns it. The caller then
 * attaches listeners and runs it. request makes the URL by putting the organization URL in front
 * of the given path. It sets the user, the user agent and a JSON request processor, and adds a
 * JSON response processor only when a response class is given, so the calls typed Void parse no
 * body. The single instance holds no fields, so the methods share no state.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreGroupItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts.LinkedAccountsResponse;

import java.util.List;

/**
 * The home feed's calls to the organization's web server: authenticated JSON POSTs under
 * {@code <organization url>_2019/homepage/}, and the posts of the cards' own action URIs.
 */
public final class FeedRequestManager {
    /**
     * Created eagerly when the class loads; with no fields, sharing it among callers carries no
     * state between requests.
     */
    private static final FeedRequestManager instance = new FeedRequestManager();

    private FeedRequestManager() {
    }

    public static FeedRequestManager getInstance() {
        return instance;
    }

    /**
     * @param personIds the people whose cards are wanted
     */
    IWebService<FeedResponse> getFeed(UserContext userContext, List<String> personIds) {
        WebService<FeedResponse> service = request(userContext, "_2019/homepage/feed", FeedResponse.class);
        // The whole list goes in as one "PersonIds" parameter rather than one parameter per
        // person.
        service.addParameter("PersonIds", personIds);
        return service;
    }

    IWebService<ExploreMoreGroupItem> getExploreMore(UserContext userContext) {
        return request(userContext, "_2019/homepage/exploremore", ExploreMoreGroupItem.class);
    }

    public IWebService<LinkedAccountsResponse> getLinkedAccounts(UserContext userContext) {
        return request(userContext, "_2019/homepage/linkedaccounts", LinkedAccountsResponse.class);
    }

    /**
     * Posts a card's action URI (relative to the organization URL), which tells the server the card is done with.
     */
    IWebService<Void> postAction(UserContext userContext, String actionUri) {
        // The action URI is put after the organization URL unchanged, so it must be relative to
        // that URL; a null response class leaves the reply unparsed.
        return request(userContext, actionUri, null);
    }

    public IWebService<RespondToOfferResponse> respondToOffer(UserContext userContext, FastPassFeedItem offer, FastPassFeedItem.RequestType requestType) {
        WebService<RespondToOfferResponse> service = request(userContext, "_2019/homepage/fastpass/respond", RespondToOfferResponse.class);
        // Only the offer's id is sent, and requestType.name() sends "ACCEPT" or "DECLINE"; offer
        // and requestType must not be null.
        service.addParameter("OfferId", offer.getOfferId());
        service.addParameter("RequestType", requestType.name());
        return service;
    }

    public IWebService<Void> auditFeedItem(UserContext userContext, AuditFeedItemRequest auditRequest) {
        // Copies the six audit fields of auditRequest into parameters of the same names; the null
        // response class means the call returns no parsed body.
        WebService<Void> service = request(userContext, "_2019/homepage/feed/audit", null);
        service.addParameter("TopicId", auditRequest.topicId);
        service.addParameter("OrganizationId", auditRequest.organizationId);
        service.addParameter("ActionId", auditRequest.actionId);
        service.addParameter("ItemId", auditRequest.itemId);
        service.addParameter("ActionAuditId", auditRequest.actionAuditId);
        service.addParameter("ActionAuditExtras", auditRequest.actionAuditExtras);
        return service;
    }

    private static <T> WebService<T> request(UserContext userContext, String path, Class<T> responseClass) {
        WebService<T> service = new WebService<>(true);
        // With no organization the prefix is empty, so the URL is the bare path; for example
        // "_2019/homepage/feed" stays "_2019/homepage/feed", while an organization URL "<org>/"
        // gives "<org>/_2019/homepage/feed".
        String organizationUrl = userContext.getOrganization() == null ? "" : userContext.getOrganization().getUrl();
        service.setUrl(organizationUrl + path);
        service.setUser(userContext.getUser());
        service.setUserAgent(UserAgentProvider.getInstance().buildUserAgent());
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        // Skipped for null so that Void calls get no JSON parser for their reply.
        if (responseClass != null) {
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, responseClass));
        }
        return service;
    }
}
