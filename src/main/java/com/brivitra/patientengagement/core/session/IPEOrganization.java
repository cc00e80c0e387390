package com.brivitra.patientengagement.core.session;

import android.content.Context;

import androidx.annotation.Nullable;

/**
 * The organization the session is signed in to.
 */
public interface IPEOrganization extends IPEPhonebookEntry {
    /**
     * Texts an organization may replace with its own wording.
     */
    enum OrganizationCustomString {
        /**
         * Keys for getCustomString. The organization may have its own text for some, all or none
         * of them.
         */
        COVID_ACTIVITY_TITLE,
        SHARE_MY_RECORD,
        DETAILED_PUSH_DETAILS_TEST_RESULTS,
        DETAILED_PUSH_DETAILS_APPOINTMENTS,
        DETAILED_PUSH_DETAILS_MESSAGES,
        DETAILED_PUSH_DISCLAIMER
    }

    String getOrganizationName();

    /**
     * Answers come from the organization's server; see SupportedFeature.
     */
    boolean isFeatureAvailable(SupportedFeature feature);

    /**
     * @return true when the organization's app leaves out the home page's welcome onboarding
     */
    boolean shouldSuppressHomepageOnboarding(Context context);

    /**
     * May be null, so callers need a fallback name.
     */
    @Nullable
    String getMyChartBrandName();

    /**
     * Null when the organization has no theme. Callers then keep their default colours.
     */
    @Nullable
    IPETheme getTheme();

    /**
     * @return the organization's text for {@code key}, or null when it has none
     */
    @Nullable
    String getCustomString(@Nullable Context context, OrganizationCustomString key);
}
