package com.brivitra.patientengagement.core.session;

import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes and keeps the session's contexts. The latest user context asked for is the current one.
 */
public class ContextProvider {
    private static final ContextProvider instance = new ContextProvider();

    private final Map<String, OrganizationContext> contexts = new ConcurrentHashMap<>();
    @Nullable
    private OrganizationContext current;

    public static ContextProvider getInstance() {
        return instance;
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
        for (OrganizationContext known : contexts.values()) {
            if (known.getClass() == UserContext.class && known.getOrganization() == organization && ((UserContext) known).getUser() == user) {
                context = (UserContext) known;
            }
        }
        if (context == null) {
            context = keep(new UserContext(organization, user));
        }
        current = context;
        return context;
    }

    /**
     * @return the context of the user acting for the patient (the same one for the same three)
     */
    public PatientContext getPatientContext(@Nullable IPEOrganization organization, @Nullable IPEUser user, @Nullable IPEPatient patient) {
        for (OrganizationContext known : contexts.values()) {
            if (known instanceof PatientContext && known.getOrganization() == organization
                    && ((PatientContext) known).getUser() == user && ((PatientContext) known).getPatient() == patient) {
                return (PatientContext) known;
            }
        }
        return keep(new PatientContext(organization, user, patient));
    }

    @Nullable
    OrganizationContext findContext(@Nullable String id) {
        return id == null ? null : contexts.get(id);
    }

    private <T extends OrganizationContext> T keep(T context) {
        contexts.put(context.id, context);
        return context;
    }
}
