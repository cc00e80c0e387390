package com.brivitra.patientengagement.core.session;

import androidx.annotation.Nullable;

/**
 * A user acting for one patient within one encounter (visit) of the patient.
 */
public class EncounterContext extends PatientContext {
    EncounterContext(@Nullable IPEOrganization organization, @Nullable IPEUser user, @Nullable IPEPatient patient) {
        super(organization, user, patient);
    }

    /**
     * Gives Parcel reads the EncounterContext type. The instance itself is looked up by id in
     * ContextProvider.
     */
    public static final Creator<EncounterContext> CREATOR = new ContextCreator<>();
}
