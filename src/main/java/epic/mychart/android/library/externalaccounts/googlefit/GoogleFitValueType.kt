package epic.mychart.android.library.externalaccounts.googlefit

/** How a Google Fit data point carries its value */
enum class GoogleFitValueType(private val valueTypeString: String) {
    /**
     * These strings must match the data-point JSON keys exactly.
     */
    INTEGER_VALUE("intVal"),
    FLOAT_POINT_VALUE("fpVal");

    /** The key of the value in a data point's JSON */
    fun getValueTypeString(): String = valueTypeString
}
