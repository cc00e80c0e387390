package com.brivitra.patientengagement.core.session;

import androidx.annotation.Nullable;

/**
 * A user acting for one patient.
 */
public class PatientContext extends UserContext {
    @Nullable
    private final IPEPatient patient;

    PatientContext(@Nullable IPEOrganization organization, @Nullable IPEUser user, @Nullable IPEPatient patient) {
        super(organization, user);
        this.patient = patient;
    }

    @Nullable
    public IPEPatient getPatient() {
        return patient;
    }

    /**
     * @return true when the patient is someone other than the user
     */
    public boolean isPatientProxy() {
        IPEUser user = getUser();
        IPEPatient self = user == null ? null : user.getPatient();
        // Compares identifiers, not instances, so a separate object for the user's own record
        // still counts as self. A null patient is never a proxy.
        return patient != null && (self == null || !self.getIdentifier().equals(patient.getIdentifier()));
    }

    public static final Creator<PatientContext> CREATOR = new ContextCreator<>();
}
