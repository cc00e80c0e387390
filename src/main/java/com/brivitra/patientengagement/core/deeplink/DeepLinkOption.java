package com.brivitra.patientengagement.core.deeplink;

/**
 * How a deep link is to be carried out.
 */
public enum DeepLinkOption {
    /**
     * Options are held as a set on a link, so order carries no meaning.
     */
    AwaitSecurity,
    ExternalDeepLink,
    FromFeatureAndCodeModule,
    RetrieveExtraDataFromServer,
    ShowAlertForMismatchedOrg,
    SuppressH2GUnsupportedAlert,
    SwitchPersonContext
}
