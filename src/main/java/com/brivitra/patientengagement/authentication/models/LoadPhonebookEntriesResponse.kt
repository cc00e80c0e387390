package com.brivitra.patientengagement.authentication.models

import com.brivitra.patientengagement.core.session.IPEPhonebookEntry

/**
 * The organization list as loaded for the login screen. [phonebookEntries] is the list handed in, not a copy.
 *
 * @param hasData true when the list holds an organization
 * @param didSucceed true when the list came from the server
 */
class LoadPhonebookEntriesResponse(
    val phonebookEntries: List<IPEPhonebookEntry>,
    val hasData: Boolean,
    val didSucceed: Boolean
)
