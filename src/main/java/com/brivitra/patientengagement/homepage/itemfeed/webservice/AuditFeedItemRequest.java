/*
 * Holds six immutable values describing one pressed card button for the audit request.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

/**
 * What the audit of a pressed card button records.
 */
public class AuditFeedItemRequest {
    /**
     * Package-private fields, readable only within this package.
     */
    final int topicId;
    final String organizationId;
    final String actionId;
    final String itemId;
    final String actionAuditId;
    final String actionAuditExtras;

    public AuditFeedItemRequest(int topicId, String organizationId, String actionId, String itemId, String actionAuditId, String actionAuditExtras) {
        this.topicId = topicId;
        this.organizationId = organizationId;
        this.actionId = actionId;
        this.itemId = itemId;
        this.actionAuditId = actionAuditId;
        this.actionAuditExtras = actionAuditExtras;
    }
}
