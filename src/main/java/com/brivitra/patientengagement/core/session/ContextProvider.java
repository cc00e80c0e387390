package com.brivitra.patientengagement.core.session;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes and keeps the session's contexts. The latest user context asked for is the current one.
 */
public class ContextProvider {
    /**
     * There is one provider per process. Parcelled contexts are resolved through it, so they come
     * back only within this process.
     */
    private static final ContextProvider instance = new ContextProvider();

    /**
     * Keyed by each context's random id. Nothing here removes entries, so every context made stays
     * reachable.
     */
    private final Map<String, OrganizationContext> contexts = new ConcurrentHashMap<>();
    @Nullable
    private OrganizationContext current;

    public static ContextProvider getInstance() {
        return instance;
    }

    /**
     * @return the theme of the organization signed in to (the app's branding before login)
     */
    @Nullable
    public static IPETheme getCurrentTheme() {
        return PEThemeProvider.getCurrentTheme();
    }

    /**
     * @return the context of the organization currently signed in to, or null before login
     */
    @Nullable
    public OrganizationContext getOrganizationContext() {
        return current;
    }

    /**
     * @return the context of the user in the organization (the same one for the same pair); it becomes the
     * current context
     */
    public UserContext getUserContext(@Nullable IPEOrganization organization, @Nullable IPEUser user) {
        UserContext context = null;
        // Matching is by identity (==), and only exact UserContext instances count, so patient
        // contexts for the same pair are skipped.
        for (OrganizationContext known : contexts.values()) {
            if (known.getClass() == UserContext.class && known.getOrganization() == organization && ((UserContext) known).getUser() == user) {
                context = (UserContext) known;
            }
        }
        if (context == null) {
            context = keep(new UserContext(organization, user));
        }
        // Becomes current whether it was found or newly made.
        current = context;
        return context;
    }

    /**
     * @return the context of the user acting for the patient (the same one for the same three)
     */
    public PatientContext getPatientContext(@Nullable IPEOrganization organization, @Nullable IPEUser user, @Nullable IPEPatient patient) {
        for (OrganizationContext known : contexts.values()) {
            // instanceof also matches EncounterContext, which extends PatientContext. Unlike
            // getUserContext, this never changes the current context.
            if (known instanceof PatientContext && known.getOrganization() == organization
                    && ((PatientContext) known).getUser() == user && ((PatientContext) known).getPatient() == patient) {
                return (PatientContext) known;
            }
        }
        return keep(new PatientContext(organization, user, patient));
    }

    /**
     * Makes the patients the ones the user's contexts in the organization list; the persons are the user
     * (standing for the user's own patient record) and the other patients.
     */
    public void updatePatients(@Nullable IPEOrganization organization, @Nullable IPEUser user, List<? extends IPEPatient> patients) {
        for (OrganizationContext known : contexts.values()) {
            if (known.getClass() == UserContext.class && known.getOrganization() == organization && ((UserContext) known).getUser() == user) {
                UserContext context = (UserContext) known;
                // Replaces the patient list wholesale; an empty list clears it.
                context.patients.clear();
                context.patients.addAll(patients);
                // Keeps only the user (matched by equals) in the person list, then re-adds the
                // patients in list order.
                context.personList.retainAll(Collections.singletonList(user));
                for (IPEPatient patient : patients) {
                    // With a null user, every patient is added. Otherwise the user's own record is
                    // skipped, since the user entry stands for it.
                    if (user == null || patient != user.getPatient()) {
                        context.personList.add(patient);
                    }
                }
            }
        }
    }

    @Nullable
    OrganizationContext findContext(@Nullable String id) {
        // Null when the id is null or unknown, for example after the process was recreated.
        return id == null ? null : contexts.get(id);
    }

    private <T extends OrganizationContext> T keep(T context) {
        contexts.put(context.id, context);
        return context;
    }
}
