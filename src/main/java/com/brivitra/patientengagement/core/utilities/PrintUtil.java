package com.brivitra.patientengagement.core.utilities;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPerson;

/**
 * Whether pages may be printed from the app.
 */
public final class PrintUtil {
    private PrintUtil() {
    }

    /**
     * @return true when {@code person} may print, i.e. has the server's PRINT security point
     */
    public static boolean canPrint(@Nullable IPEPerson person) {
        // The point name is matched as the literal "PRINT". No person means no printing.
        return person != null && person.hasSecurityPoint("PRINT");
    }
}
