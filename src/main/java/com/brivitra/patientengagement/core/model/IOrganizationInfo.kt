package com.brivitra.patientengagement.core.model

/**
 * An organization a record comes from, as screens hand it to each other.
 */
interface IOrganizationInfo {
    /**
     * May be null, as PEOrganizationInfo's ID may be.
     */
    fun getOrganizationID(): String?

    /**
     * @return the [PEOrganizationInfo.OrganizationLinkType] value of how the organization is linked
     */
    fun getOrganizationLinkType(): Int
}
