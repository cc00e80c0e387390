package com.brivitra.patientengagement.core.session;

/**
 * Features an organization's server says it supports (see {@link IPEOrganization#isFeatureAvailable}).
 */
public enum SupportedFeature {
    /**
     * Passed to IPEOrganization.isFeatureAvailable. Each answer holds for that organization only.
     */
    HOME_PAGE,
    HOME_PAGE_MENU_AUDIT,
    HOW_TO_VIDEOS,
    MARK_HMTOPIC_COMPLETE,
    MO_SHORTCUT_PERSONALIZATION,
    MYCHART_CENTRAL,
    MYCHART_CENTRAL_V1,
    MYCHART_EPIC_FUN_FACTS,
    PATIENT_ACCESS_UPDATES,
    DETAILED_PUSH_NOTIFICATIONS,
    FEATURE_USAGE_LOGGING
}
