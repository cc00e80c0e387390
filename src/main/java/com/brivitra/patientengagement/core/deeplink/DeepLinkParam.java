package com.brivitra.patientengagement.core.deeplink;

/**
 * Values handed along with a deep link.
 */
public enum DeepLinkParam {
    /**
     * Keys of a link's param map. Every value must be Serializable.
     */
    AlertProvider,
    Context,
    DataLoader,
    OrgId,
    RemoteOrgId,
    WprId
}
