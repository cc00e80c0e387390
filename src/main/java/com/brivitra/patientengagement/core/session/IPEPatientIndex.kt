package com.brivitra.patientengagement.core.session

/**
 * Position of a person in the session's patient list.
 */
interface IPEPatientIndex {
    /**
     * Only meaningful against the order of the session's patient list.
     */
    val patientIndex: Int
}
