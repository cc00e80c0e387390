package com.brivitra.patientengagement.homepage.menu;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;

/**
 * What the person menu asks of the home page.
 */
public interface PersonMenuListener {
    /**
     * subjectPerson is the person whose menu the entry was picked from.
     */
    void onMenuItemSelected(Context context, IPEPerson subjectPerson, FeatureMenuItem destination);

    void dismissPersonMenu();
}
