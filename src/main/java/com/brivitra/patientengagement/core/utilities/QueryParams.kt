package com.brivitra.patientengagement.core.utilities

import android.net.Uri

/**
 * @return this address without the query parameter [name] (all its values)
 */
fun String.removeQueryParam(name: String): String {
    val uri = Uri.parse(this)
    val builder = uri.buildUpon().clearQuery()
    for (key in uri.queryParameterNames) {
        // Names match case-sensitively. Example: "p?x=1&y=2&x=3" without x gives "p?y=2".
        if (key != name) {
            uri.getQueryParameters(key).forEach { builder.appendQueryParameter(key, it) }
        }
    }
    return builder.build().toString()
}
