package com.brivitra.patientengagement.core.session;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A signed-in user within an organization, with the people (the user and their patients) the user can act for.
 */
public class UserContext extends OrganizationContext {
    @Nullable
    private final IPEUser user;
    /**
     * Starts with just the user; updatePatients adds the rest.
     */
    final List<IPEPerson> personList = new ArrayList<>();
    final List<IPEPatient> patients = new ArrayList<>();

    UserContext(@Nullable IPEOrganization organization, @Nullable IPEUser user) {
        super(organization);
        this.user = user;
        // A null user leaves both users and personList empty.
        if (user != null) {
            users.add(user);
            personList.add(user);
        }
    }

    @Nullable
    public IPEUser getUser() {
        return user;
    }

    public List<IPEPerson> getPersonList() {
        return personList;
    }

    /** @return the patients the user can act for */
    public List<IPEPatient> getPatients() {
        return patients;
    }

    /**
     * @return true when the list holds someone besides the user and the user's own patient record
     */
    public boolean hasProxySubjects() {
        for (IPEPerson person : personList) {
            // Identity checks: neither the user nor the user's own record counts. An empty list
            // gives false.
            if (person != user && (user == null || person != user.getPatient())) {
                return true;
            }
        }
        return false;
    }

    public static final Creator<UserContext> CREATOR = new ContextCreator<>();
}
