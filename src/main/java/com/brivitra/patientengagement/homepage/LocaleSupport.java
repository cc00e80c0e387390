package com.brivitra.patientengagement.homepage;

import java.util.Arrays;
import java.util.List;

/**
 * The locales a home page feature is offered in, as IETF language tags.
 */
public final class LocaleSupport {
    private LocaleSupport() {
    }

    public static List<String> listOf(String... languageTags) {
        // Fixed size: add and remove throw UnsupportedOperationException.
        return Arrays.asList(languageTags);
    }
}
