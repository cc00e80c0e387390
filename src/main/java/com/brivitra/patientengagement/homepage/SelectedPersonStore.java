package com.brivitra.patientengagement.homepage;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.general.PersonProvider;

/**
 * The person last chosen in the session: the one whose record the app shows, which choosing a person on
 * the home page switches to.
 */
public final class SelectedPersonStore {
    private SelectedPersonStore() {
    }

    /**
     * @return the person of the user context's list whose record the app shows, or null when none of them is
     */
    @Nullable
    public static IPEPerson getSavedPerson(UserContext userContext) {
        IPEPerson current = PersonProvider.getCurrentPerson();
        // With no current person or no list of people there is nothing to match, so the result is
        // null.
        if (current == null || userContext.getPersonList() == null) {
            return null;
        }
        for (IPEPerson person : userContext.getPersonList()) {
            // People are matched by identifier, not by reference, so the returned object is the
            // list's own entry.
            if (person.getIdentifier().equals(current.getIdentifier())) {
                return person;
            }
        }
        return null;
    }
}
