package com.brivitra.patientengagement.core.inlineeducation;

/**
 * Where the organization's server takes the education content shown inside features from, as its login answer
 * says.
 */
public final class InlineEducationContextProvider {
    /**
     * One process-wide instance, created when the class loads.
     */
    private static final InlineEducationContextProvider instance = new InlineEducationContextProvider();

    private int educationContentSourceFlags;

    public static InlineEducationContextProvider getInstance() {
        return instance;
    }

    /**
     * Each call replaces all the flags at once.
     */
    public void setEducationContentSourceFlags(int flags) {
        educationContentSourceFlags = flags;
    }
}
