package epic.mychart.android.library.externalaccounts.googlefit

/** How a Google Fit data point carries its value */
enum class GoogleFitValueType {
    INTEGER_VALUE,
    FLOAT_POINT_VALUE
}
