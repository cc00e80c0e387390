package epic.mychart.android.library.springboard

import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.UserContext
import epic.mychart.android.library.R
import epic.mychart.android.library.api.interfaces.IWPDeepLink
import epic.mychart.android.library.api.interfaces.IWPPerson

/**
 * The app's features as deep links and menus reach them: each has a display name and, where the server guards
 * it, the security point a person needs for it.
 */
enum class BaseFeatureType(@StringRes private val nameResId: Int, private val securityPoint: String? = null) {
    LOGOUT(R.string.wp_feature_logout),
    BILLING_ACCOUNTS_LIST(R.string.wp_feature_billing_accounts_list),
    /**
     * This is the only feature with a security point; every other feature passes the security
     * check for anyone.
     */
    PATIENT_ESTIMATES(R.string.wp_feature_patient_estimates, "PATIENTESTIMATES"),
    TRACK_MY_HEALTH(R.string.wp_feature_track_my_health),
    HEALTH_LINKS(R.string.wp_feature_health_links),
    HEALTH_CONNECT_ONBOARDING(R.string.wp_feature_health_connect_onboarding),
    BLUETOOTH_DEVICE_CONNECTION(R.string.wp_feature_bluetooth_device_connection),
    BLUETOOTH_DEVICE_DISCONNECTION(R.string.wp_feature_bluetooth_device_disconnection),
    EXTERNAL_PAYMENT_WINDOW(R.string.wp_feature_external_payment_window),
    DRIVING_DIRECTIONS(R.string.wp_feature_driving_directions),
    GENERIC_MO_JUMP(R.string.wp_feature_generic_mo_jump),
    GOTO_SIGNUP(R.string.wp_feature_goto_signup),
    UNSUPPORTED(R.string.wp_feature_unsupported),
    ACCOUNT_SETTINGS(R.string.wp_feature_account_settings),
    APP_SETTINGS(R.string.wp_feature_app_settings),
    BATTERY_SAVER_SETTINGS(R.string.wp_feature_battery_saver_settings),
    COMMUNITY_MANAGE_LINKED(R.string.wp_feature_community_manage_linked),
    HEALTH_CONNECT_SETTINGS(R.string.wp_feature_health_connect_settings),
    MOBILE_APP_REVIEW(R.string.wp_feature_mobile_app_review),
    MYCHART_HOME(R.string.wp_feature_mychart_home),
    WELCOME_WIZARD(R.string.wp_feature_welcome_wizard);

    /**
     * The name is resolved against the given context, so it follows that context's locale.
     */
    fun getName(context: Context): String = context.getString(nameResId)

    /**
     * True when the app supports the feature with the signed-in organization.
     */
    fun isServerSupported(): Boolean = this != UNSUPPORTED && ContextProvider.getInstance().organizationContext?.organization != null

    /**
     * True when [person] has the feature's security point (always, for a feature without one).
     */
    fun isSecurityEnabled(person: IWPPerson): Boolean = hasSecurity(person as? IPEPerson)

    /**
     * True when the person the session currently acts for has the feature's security point.
     */
    fun isSecurityEnabled(): Boolean {
        val context = ContextProvider.getInstance().organizationContext
        // The patient being acted for wins over the user; with neither, only features without a
        // security point pass.
        val person = (context as? PatientContext)?.patient ?: (context as? UserContext)?.user
        return hasSecurity(person)
    }

    /**
     * True when the current person may use the feature with the signed-in organization.
     */
    val isFeatureEnabled: Boolean
        get() = isServerSupported() && isSecurityEnabled()

    /**
     * True when [person] may open [link] of this feature.
     */
    fun isFeatureEnabled(person: IWPPerson, link: IWPDeepLink): Boolean = isServerSupported() && isSecurityEnabled(person)

    /**
     * Gives the screen the feature's name as its title, unless the intent already names one.
     */
    fun modifyIntent(intent: Intent, context: Context) {
        // A title that the caller has already set is kept.
        if (!intent.hasExtra("activityTitle")) {
            intent.putExtra("activityTitle", getName(context))
        }
    }

    /**
     * With a null person, the safe call yields null, and "== true" turns that into false.
     */
    private fun hasSecurity(person: IPEPerson?): Boolean = securityPoint == null || person?.hasSecurityPoint(securityPoint) == true
}
