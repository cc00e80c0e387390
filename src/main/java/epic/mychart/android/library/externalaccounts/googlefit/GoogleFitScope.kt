package epic.mychart.android.library.externalaccounts.googlefit

/** Google Fit read scopes a flowsheet row needs */
enum class GoogleFitScope {
    ACTIVITY_READ,
    BLOOD_GLUCOSE_READ,
    BLOOD_PRESSURE_READ,
    BODY_READ,
    BODY_TEMPERATURE_READ,
    HEART_RATE_READ,
    LOCATION_READ,
    OXYGEN_SATURATION_READ
}
