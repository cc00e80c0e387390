/*
 * Maps each deep-linkable feature to the lowercase token that names it in a link, which
 * getFeatureString reads out.
 */
package com.brivitra.patientengagement.core.deeplink;

/**
 * Features a deep link can open, with the feature part of their URL (after the scheme).
 */
public enum DeepLinkFeatureIdentifier {
    ACCOUNT_SETTINGS("accountsettings"),
    APP_SETTINGS("appsettings"),
    BATTERY_SAVER_SETTINGS("batterysaversettings"),
    COMMUNITY_MANAGE_LINKED("communitymanagelinked"),
    GOTO_SIGNUP("gotosignup"),
    HEALTH_CONNECT_ONBOARDING("healthconnectonboarding"),
    HEALTH_CONNECT_SETTINGS("healthconnectsettings"),
    HEALTH_LINKS("healthlinks"),
    LOGOUT("logout"),
    MOBILE_APP_REVIEW("mobileappreview"),
    /**
     * The token here is "home", which does not follow from the constant's name, so matching a link
     * has to go through getFeatureString rather than name().
     */
    MYCHART_HOME("home"),
    ORG_SELECT("orgselect"),
    TOKEN_LOGIN("tokenlogin"),
    WELCOME_WIZARD("welcomewizard");

    private final String featureString;

    DeepLinkFeatureIdentifier(String featureString) {
        this.featureString = featureString;
    }

    public String getFeatureString() {
        return featureString;
    }
}
