package epic.mychart.android.library.externalaccounts.shared.models

import com.google.gson.annotations.SerializedName

/** A numeric reading yet to be submitted */
class NewNumericReading(@SerializedName("Value") override var value: Any) : NewFlowsheetReading()
