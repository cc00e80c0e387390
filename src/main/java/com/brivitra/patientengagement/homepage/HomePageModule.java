package com.brivitra.patientengagement.homepage;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PEThemeProvider;

/**
 * What the home page takes from the app shell.
 */
public final class HomePageModule {
    private HomePageModule() {
    }

    /**
     * @return the theme of the organization in use, or null when the shell has none
     */
    @Nullable
    public static IPETheme getTheme() {
        // Read on every call, never cached here, so it follows a switch of organization.
        return PEThemeProvider.getCurrentTheme();
    }
}
