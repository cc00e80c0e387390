package epic.mychart.android.library.externalaccounts.shared.models

import com.google.gson.annotations.SerializedName

/** A text reading yet to be submitted */
class NewStringReading(@SerializedName("Value") override var value: Any) : NewFlowsheetReading()
