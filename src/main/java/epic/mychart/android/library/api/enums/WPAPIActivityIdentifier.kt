package epic.mychart.android.library.api.enums

import android.net.Uri
import java.io.Serializable
import java.util.Locale

/**
 * A screen of the organization's site that the app opens through a deep link ("epichttp://<feature>").
 */
sealed class WPAPIActivityIdentifier(val feature: Feature, private val parameters: Map<String, String?> = emptyMap()) : Serializable {
    /**
     * The screens, by the feature part of their deep link.
     */
    enum class Feature(val featureString: String) {
        /**
         * Every featureString must be lowercase, because forFeature lowercases its input before
         * comparing.
         */
        VIDEO_VISIT_PARTICIPANTS("videovisitparticipants"),
        REPORT_VIEWER("reportviewer"),
        LEARN_MORE("learnmore"),
        BEDSIDE_SELF_SERVICE_TABLET_CODE("bedsideselfservicetabletcode"),
        GOALS("goals"),
        ORGAN_DONOR("organdonor"),
        PHARMACY_SEARCH("pharmacysearch"),
        REFILL_PREFERENCES("refillpreferences"),
        PATIENT_FACING_INTEROPS("patientfacinginterops"),
        ON_DEMAND_VIDEO_VISIT("ondemandvideovisit"),
        /**
         * forFeature never matches the empty string of OTHER, and deepLinkUrl never turns OTHER
         * into a link.
         */
        OTHER("")
    }

    class VideoVisitParticipants : WPAPIActivityIdentifier(Feature.VIDEO_VISIT_PARTICIPANTS)
    /**
     * An empty reportId is still sent, as "reportId=", since only null values are dropped.
     */
    class ReportViewer(reportId: String) : WPAPIActivityIdentifier(Feature.REPORT_VIEWER, mapOf("reportId" to reportId))
    class LearnMore : WPAPIActivityIdentifier(Feature.LEARN_MORE)
    class BedsideSelfServiceTabletCode : WPAPIActivityIdentifier(Feature.BEDSIDE_SELF_SERVICE_TABLET_CODE)
    class Goals : WPAPIActivityIdentifier(Feature.GOALS)
    class OrganDonor : WPAPIActivityIdentifier(Feature.ORGAN_DONOR)
    class PharmacySearch : WPAPIActivityIdentifier(Feature.PHARMACY_SEARCH)
    class RefillPreferences : WPAPIActivityIdentifier(Feature.REFILL_PREFERENCES)
    class PatientFacingInterops : WPAPIActivityIdentifier(Feature.PATIENT_FACING_INTEROPS)
    class OnDemandVideoVisit(scheduledRoomId: String?) : WPAPIActivityIdentifier(Feature.ON_DEMAND_VIDEO_VISIT, mapOf("scheduledRoomId" to scheduledRoomId))

    /** A link to a screen that has no identifier of its own. */
    class Other : WPAPIActivityIdentifier(Feature.OTHER)

    /**
     * @return the deep link that opens the screen, or null when it has none
     */
    fun deepLinkUrl(): String? {
        if (feature == Feature.OTHER) {
            return null
        }
        val builder = Uri.Builder().scheme("epichttp").authority(feature.featureString)
        for ((name, value) in parameters) {
            if (value != null) {
                builder.appendQueryParameter(name, value)
            }
        }
        return builder.build().toString()
    }

    companion object {
        /**
         * @return the screen whose deep link has the feature part [featureString] (any case)
         */
        @JvmStatic
        fun forFeature(featureString: String?): WPAPIActivityIdentifier {
            // Lowercasing with Locale.US lets "GOALS" and "Goals" both match. A null, unknown or
            // empty string finds no entry and falls through to Other.
            return when (Feature.entries.firstOrNull { it != Feature.OTHER && it.featureString == featureString?.lowercase(Locale.US) }) {
                Feature.VIDEO_VISIT_PARTICIPANTS -> VideoVisitParticipants()
                // The report id is unknown here, so this identifier's link ends in "reportId=".
                Feature.REPORT_VIEWER -> ReportViewer("")
                Feature.LEARN_MORE -> LearnMore()
                Feature.BEDSIDE_SELF_SERVICE_TABLET_CODE -> BedsideSelfServiceTabletCode()
                Feature.GOALS -> Goals()
                Feature.ORGAN_DONOR -> OrganDonor()
                Feature.PHARMACY_SEARCH -> PharmacySearch()
                Feature.REFILL_PREFERENCES -> RefillPreferences()
                Feature.PATIENT_FACING_INTEROPS -> PatientFacingInterops()
                Feature.ON_DEMAND_VIDEO_VISIT -> OnDemandVideoVisit(null)
                else -> Other()
            }
        }
    }
}
