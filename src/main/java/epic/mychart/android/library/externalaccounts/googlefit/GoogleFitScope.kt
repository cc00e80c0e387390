/*
 * Maps each Google Fit read permission to its OAuth scope URI and wraps that URI in a Play
 * Services Scope when asked, so callers pass enum constants instead of raw strings.
 */
package epic.mychart.android.library.externalaccounts.googlefit

import com.google.android.gms.common.api.Scope

/** Google Fit read scopes a flowsheet row needs */
enum class GoogleFitScope(private val scopeUri: String) {
    /**
     * Each constant holds one read-only fitness scope URI, and getScope builds a new Scope from it
     * on every call.
     */
    ACTIVITY_READ("https://www.googleapis.com/auth/fitness.activity.read"),
    BLOOD_GLUCOSE_READ("https://www.googleapis.com/auth/fitness.blood_glucose.read"),
    BLOOD_PRESSURE_READ("https://www.googleapis.com/auth/fitness.blood_pressure.read"),
    BODY_READ("https://www.googleapis.com/auth/fitness.body.read"),
    BODY_TEMPERATURE_READ("https://www.googleapis.com/auth/fitness.body_temperature.read"),
    HEART_RATE_READ("https://www.googleapis.com/auth/fitness.heart_rate.read"),
    LOCATION_READ("https://www.googleapis.com/auth/fitness.location.read"),
    OXYGEN_SATURATION_READ("https://www.googleapis.com/auth/fitness.oxygen_saturation.read");

    /** The OAuth scope the sign-in asks for */
    fun getScope(): Scope = Scope(scopeUri)
}
