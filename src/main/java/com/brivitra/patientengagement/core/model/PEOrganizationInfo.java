package com.brivitra.patientengagement.core.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * An organization as the server describes it.
 */
public class PEOrganizationInfo {
    /**
     * How an organization's records are linked to the signed-in one.
     */
    public enum OrganizationLinkType {
        /** Records the organization shares through a direct exchange of results */
        Dxr(1);

        /**
         * This int is what IOrganizationInfo.getOrganizationLinkType returns. For Dxr it is 1.
         */
        private final int value;

        OrganizationLinkType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * JSON keys must match the server's names exactly, capitals included. Missing strings stay
     * null.
     */
    @SerializedName("OrganizationID")
    @Nullable
    private String organizationID;
    /**
     * Missing booleans stay false.
     */
    @SerializedName("IsExternal")
    private boolean isExternal;
    @SerializedName("IsHSP")
    private boolean isHSP;
    @SerializedName("OrganizationName")
    @Nullable
    private String organizationName;

    @Nullable
    public String getOrganizationID() {
        return organizationID;
    }

    @Nullable
    public String getOrganizationName() {
        return organizationName;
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
