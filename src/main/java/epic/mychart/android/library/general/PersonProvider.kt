package epic.mychart.android.library.general

import android.content.Context
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2016
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2022
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.UserContext
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.prelogin.WebServer

/**
 * The signed-in user of the session, and (in its companion) the session itself: the user, the person whose
 * record is shown, and what the server offers them.
 */
open class PersonProvider : MyChartUser() {

    /** A copy of the list of the user's patients. */
    fun getPatientDataSnapshot(): List<PatientData> = patientData.filterIsInstance<PatientData>()

    /** @return the patient the server lists under [patientIndex], or null */
    fun getPatientAt(patientIndex: Int): MyChartPatient? = patientData.firstOrNull { it.patientIndex == patientIndex }

    /**
     * Being logged in here means only that a ticket is set.
     */
    fun isLoggedIn(): Boolean = ticket != null

    /** @return the patient at [index] of the user's patient list */
    fun getPerson(index: Int): PatientData = getPatientDataSnapshot()[index]

    /**
     * Shows the record of the patient the server lists under [patientIndex]; -1, or an index the user has no
     * patient under, shows the user's own.
     */
    fun switchToPatient(context: Context?, patientIndex: Int) {
        // When no patient matches, the user becomes the current person. The current person is one
        // value for the whole process.
        currentPerson = getPatientAt(patientIndex) ?: this
    }

    companion object {
        /** The signed-in user; setting it (at login) shows the user's own record. */
        @JvmStatic
        var instance: PersonProvider? = null
            set(value) {
                // The field is set first, so the current person and the user always change
                // together.
                field = value
                // A new login, or null at logout, drops any earlier switch to a patient.
                currentPerson = value
            }

        private var currentPerson: MyChartPerson? = null

        /** The person whose record is shown: the user or one of the user's patients. */
        @JvmStatic
        fun getCurrentPerson(): MyChartPerson? = currentPerson

        /** The patient whose record is shown; the user's own patient record when the user's own is shown. */
        @JvmStatic
        fun getCurrentPatient(): PatientData? = currentPerson as? PatientData ?: instance?.patient as? PatientData

        /** The signed-in user. */
        @JvmStatic
        fun getCurrentUser(): PersonProvider? = instance

        /**
         * @param allowRestricted true to count a user whose access is restricted to a proxy subject
         * @return true when the signed-in user may open the organization's web pages
         */
        @JvmStatic
        fun hasWebAccess(allowRestricted: Boolean): Boolean = instance?.let { allowRestricted || !it.isRestrictedToProxySubjectAccess } == true

        /** @return how far the features of the person with [accountId] have loaded */
        @JvmStatic
        fun getFeatureLoadStatus(accountId: String?): IAuthenticationComponentAPI.FeatureLoadStatus =
            findPersonById(accountId)?.featureLoadStatus ?: IAuthenticationComponentAPI.FeatureLoadStatus.UNKNOWN

        /**
         * -1 when no patient is shown or no one is signed in, the same value switchToPatient takes
         * for the user's own record.
         */
        @JvmStatic
        fun getCurrentPatientIndex(): Int = getCurrentPatient()?.patientIndex ?: -1

        @JvmStatic
        val userContext: UserContext?
            get() = instance?.let { ContextProvider.getInstance().getUserContext(WebServer.currentServer, it) }

        @JvmStatic
        val patientContext: PatientContext?
            get() = instance?.let { ContextProvider.getInstance().getPatientContext(WebServer.currentServer, it, getCurrentPatient()) }

        @JvmStatic
        fun getAuthenticationStatus(): WPAPIAuthenticationStatus =
            if (instance == null) WPAPIAuthenticationStatus.NOT_AUTHENTICATED else WPAPIAuthenticationStatus.FULLY_AUTHENTICATED

        /** @return the user's patient (the user's own record among them), else the user, with the account id [accountId] */
        @JvmStatic
        fun findPersonById(accountId: String?): MyChartPerson? {
            val user = instance ?: return null
            // A null account id never matches, not even a person who has no id.
            if (accountId == null) return null
            // Patients are searched before the user, so a patient with the user's account id is
            // the one returned.
            return user.patientData.firstOrNull { it.accountId == accountId } ?: user.takeIf { it.accountId == accountId }
        }

        /** @return true when the signed-in user's server offers [service] */
        @JvmStatic
        fun isServiceAvailable(service: Enum<*>): Boolean {
            val user = instance ?: return false
            // An enum of any type not listed below is never available.
            return when (service) {
                is EpicServicesAvailable2016 -> service in user.available2016Features
                is EpicServicesAvailable2017 -> service in user.available2017Features
                is EpicServicesAvailable2019 -> service in user.available2019Features
                is EpicServicesAvailable2022 -> service in user.available2022Features
                is EpicServicesAvailable2024 -> service in user.available2024Features
                else -> false
            }
        }

        @JvmStatic
        fun hasSecurityPoint(securityPoint: String, person: IPEPerson?): Boolean = person?.hasSecurityPoint(securityPoint) == true
    }
}
