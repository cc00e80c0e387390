package com.brivitra.patientengagement.authentication.enums;

/**
 * What the organization's web server runs on, as its login answer says.
 */
public enum WebServerTechnology {
    /**
     * The only constant; code reading this enum has no other case to handle.
     */
    DotNetOnly
}
