package com.brivitra.patientengagement.core.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * An organization as the server describes it.
 */
public class PEOrganizationInfo {
    @SerializedName("OrganizationID")
    @Nullable
    private String organizationID;
    @SerializedName("IsExternal")
    private boolean isExternal;
    @SerializedName("IsHSP")
    private boolean isHSP;

    @Nullable
    public String getOrganizationID() {
        return organizationID;
    }

    public boolean isExternal() {
        return isExternal;
    }

    /**
     * @return true when the organization is a health system partner
     */
    public boolean isHSP() {
        return isHSP;
    }
}
