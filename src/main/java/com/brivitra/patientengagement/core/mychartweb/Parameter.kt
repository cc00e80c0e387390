package com.brivitra.patientengagement.core.mychartweb

/**
 * A query parameter of a web page's URL.
 */
data class Parameter(val name: String, val value: String?)
