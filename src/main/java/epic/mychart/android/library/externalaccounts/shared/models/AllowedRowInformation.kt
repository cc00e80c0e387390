package epic.mychart.android.library.externalaccounts.shared.models

import com.google.gson.annotations.SerializedName

/**
 * A flowsheet row the server allows readings for: its data type and its value (the row's unit).
 */
data class AllowedRowInformation(
    @SerializedName("RowType") private val rowType: Int,
    @SerializedName("RowValue") private val rowValue: String?
) {
    fun getRowType(): Int = rowType

    /**
     * Null when the server sent no value; such a row gets no unit in ExternalAccountInfo.
     */
    fun getRowValue(): String? = rowValue
}
