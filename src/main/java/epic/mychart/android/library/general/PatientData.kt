package epic.mychart.android.library.general

import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.google.gson.annotations.SerializedName

/**
 * A patient of the signed-in user as the session keeps it.
 */
open class PatientData : MyChartPatient() {

    /**
     * Null when the server sent no IsAccessActive; isAccessActive then answers with the caller's
     * default.
     */
    @SerializedName("IsAccessActive")
    private var accessActive: Boolean? = null

    /**
     * @param default the answer when the server did not say whether the access is active
     */
    fun isAccessActive(default: Boolean): Boolean = accessActive ?: default

    companion object {
        /** The signed-in user's patients, empty when no one is signed in. */
        @JvmStatic
        fun getAllPatients(): List<PatientData> = PersonProvider.instance?.getPatientDataSnapshot() ?: emptyList()
    }
}
