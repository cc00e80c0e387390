/*
 * Carries an organization's id and link type in a Serializable form so it can travel in an Intent,
 * and exposes them through the IOrganizationInfo getters. The copy constructor converts any other
 * IOrganizationInfo into this form.
 */
package epic.mychart.android.library.sharedmodel;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;

import java.io.Serializable;

/**
 * An organization a record comes from, as screens hand it to each other in an Intent.
 */
public class OrganizationInfo implements IOrganizationInfo, Serializable {
    @Nullable
    private String organizationId;
    private boolean isExternal;
    private int organizationLinkType;

    public OrganizationInfo() {
    }

    /**
     * Copies only the id and link type from the source; isExternal keeps its default of false.
     */
    public OrganizationInfo(IOrganizationInfo organizationInfo) {
        organizationId = organizationInfo.getOrganizationID();
        organizationLinkType = organizationInfo.getOrganizationLinkType();
    }

    @Nullable
    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(@Nullable String organizationId) {
        this.organizationId = organizationId;
    }

    public void setExternal(boolean external) {
        isExternal = external;
    }

    /**
     * The interface's spelling of the id getter; it reads the same field as getOrganizationId.
     */
    @Nullable
    @Override
    public String getOrganizationID() {
        return organizationId;
    }

    @Override
    public int getOrganizationLinkType() {
        return organizationLinkType;
    }
}
