package epic.mychart.android.library.trackmyhealth.supportclasses

import kotlin.math.roundToInt

object FlowsheetHelper {
    /** Blood pressure as the flowsheet shows it, e.g. "120/80" */
    @JvmStatic
    fun getCombinedBloodPressureString(systolic: Double, diastolic: Double): String =
        "${systolic.roundToInt()}/${diastolic.roundToInt()}"
}
