package com.brivitra.patientengagement.core.component

/**
 * Whether the current person may open a component's feature, and why not.
 */
enum class ComponentAccessResult {
    ACCESS_ALLOWED,
    NOT_AUTHENTICATED,
    MISSING_SECURITY,
    MISSING_SERVER_UPDATE,
    UNKNOWN_ERROR
}
