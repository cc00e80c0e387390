/*
 * Maps numeric flowsheet IDs to everything the app needs in order to read a health measurement
 * from an outside source: its display name, icon, default unit, conversion to a base unit, Google
 * Fit data source, scope and value type, and its Health Connect record class and aggregate metric.
 * Every method is a stateless lookup on the ID, so they can be called in any order. Support checks
 * are derived from the lookup tables: Google Fit support means a non-empty data source ID, and
 * Health Connect support means a non-null record class. When a unit is missing or rejected,
 * resolveUnit falls back to getDefaultUnit. convertValue then brings a value in that unit to the
 * base unit for the five IDs it handles.
 */
package epic.mychart.android.library.externalaccounts.shared.supportclasses

import android.content.Context
import android.net.Uri

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalBodyTemperatureRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.WheelchairPushesRecord

import com.brivitra.patientengagement.core.utilities.StringUtils

import epic.mychart.android.library.R
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitScope
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitValueType
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingUnit
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.UnitConversionUtils

import java.util.Date

import kotlin.reflect.KClass

/**
 * Contains static methods for use in mapping base-library health readings to all external health API requests/responses.
 *
 * Flowsheet IDs are matched by number; see [getRowName] for the measurement each ID stands for.
 */
object HealthReadingMapper {
    // region Unit Conversion
    /**Utility function designed to convert values from the given [currentUnit] into the value representing the baseline for data, e.g. Kilograms for Weight*/
    @JvmStatic
    fun convertValue(flowsheetId: Int, currentValue: Double, currentUnit: FlowsheetReadingUnit?): Double {
        // Works on a copy of the input and returns it. Any flowsheet ID other than the five
        // handled below comes back unchanged, so a pulse of 72 under 32005 stays 72 whatever unit
        // is passed.
        var value = currentValue
        // Only height (32000), weight (32001), body temperature (32006), blood glucose (32012) and
        // total distance (32019) are converted. Base units are meters, kilograms, Celsius, mmol/L
        // and meters.
        when (flowsheetId) {
            // Height
            32000 -> {
                //Our base value is in meters, so convert from there
                when (currentUnit) {
                    // A null currentUnit, or any unit not listed here, goes to the else branch and
                    // is treated as inches. This matches the Inch default that getDefaultUnit
                    // gives 32000, so a height of 70 with no unit is passed to inchesToMeters.
                    FlowsheetReadingUnit.Meter -> {
                        // Our base is in meters, so we do not need to do any conversion.
                    }
                    //Incoming value is in centimeters
                    FlowsheetReadingUnit.Centimeter -> value = UnitConversionUtils.centimetersToMeters(value)
                    //Incoming value is in feet
                    FlowsheetReadingUnit.Foot -> value = UnitConversionUtils.feetToMeters(value)
                    //Incoming value is in inches
                    FlowsheetReadingUnit.Inch -> value = UnitConversionUtils.inchesToMeters(value)
                    else ->
                        //Unknown unit type, assume inches
                        value = UnitConversionUtils.inchesToMeters(value)
                }
            }

            // Weight
            32001 -> {
                //Our baseline is in kilograms, so convert from there
                when (currentUnit) {
                    // Pound has no branch of its own and reaches the else branch, as does every
                    // other unit, such as Gram or null. For example, a weight of 150 with a Pound
                    // unit goes through poundsToKilograms, and so does 150 with a Meter unit.
                    FlowsheetReadingUnit.Ounce -> value = UnitConversionUtils.ouncesToKilograms(value)
                    FlowsheetReadingUnit.Kilogram -> {
                        // Our base is in kilograms, the same value as the flowsheet reading,
                        // so we do not need to do any conversion.
                    }

                    else ->
                        //Unknown unit type, assume pounds
                        value = UnitConversionUtils.poundsToKilograms(value)
                }
            }

            // Body temperature
            32006 -> {
                //Our baseline is in Celsius, so convert from there
                when (currentUnit) {
                    // Celsius is the only unit left as it is. Fahrenheit, null and every other
                    // unit all go through fahrenheitToCelsius, which is consistent with the
                    // DegreesFahrenheit default for 32006.
                    FlowsheetReadingUnit.DegreesCelsius -> {
                        // Our base is in Celsius, the same value as the flowsheet reading,
                        // so we do not need to do any conversion.
                    }
                    // This explicit branch and the else branch below do the same conversion. Only
                    // DegreesCelsius skips it.
                    FlowsheetReadingUnit.DegreesFahrenheit -> value = UnitConversionUtils.fahrenheitToCelsius(value)

                    else ->
                        //Unknown unit type, assume Fahrenheit
                        value = UnitConversionUtils.fahrenheitToCelsius(value)
                }
            }

            // Blood glucose
            32012 -> {
                //Our baseline is in Millimoles per Liter, so convert from there
                when (currentUnit) {
                    // mmol/L passes through unchanged. MilligramsPerDeciliter, null and any other
                    // unit all take the mg/dL conversion, which matches the MilligramsPerDeciliter
                    // default for 32012.
                    FlowsheetReadingUnit.MillimolesPerLiter -> {
                        // Our baseline is in mmol/L, the same as the flowsheet, so we don't perform any conversion
                    }
                    // A reading of 100 tagged MilligramsPerDeciliter leaves this branch as the
                    // result of milligramsPerDeciliterToMillimolesPerLiter(100).
                    FlowsheetReadingUnit.MilligramsPerDeciliter -> value = UnitConversionUtils.milligramsPerDeciliterToMillimolesPerLiter(value)

                    else ->
                        //Unknown unit type, assume mg/dL
                        value = UnitConversionUtils.milligramsPerDeciliterToMillimolesPerLiter(value)
                }
            }

            // Total distance
            32019 -> {
                //Our baseline is in meters, so convert from there
                when (currentUnit) {
                    // Meter passes through. Kilometer, Foot and Mile each get their own
                    // conversion, and anything else, including null, is treated as miles, matching
                    // the Mile default for 32019.
                    FlowsheetReadingUnit.Meter -> {
                        // Our baseline is in meters, the same as the flowsheet, so we don't perform any conversion
                    }
                    FlowsheetReadingUnit.Kilometer -> value = UnitConversionUtils.kilometersToMeters(value)
                    FlowsheetReadingUnit.Foot -> value = UnitConversionUtils.feetToMeters(value)
                    FlowsheetReadingUnit.Mile -> value = UnitConversionUtils.milesToMeters(value)

                    else ->
                        //Unknown unit type, assume miles
                        value = UnitConversionUtils.milesToMeters(value)
                }
            }
        }
        // The result is in the base unit for the five handled IDs, and equals currentValue for
        // every other ID.
        return value
    }

    //endregion
    // region Unit Resolution
    @JvmStatic
    fun resolveUnit(
        flowsheetId: Int,
        value: String?,
        source: FlowsheetReadingExternalSource
    ): FlowsheetReadingUnit? {
        // If fromString cannot produce a unit, parsedUnit is null and the method falls through to
        // the default unit for the ID.
        val parsedUnit = FlowsheetReadingUnit.fromString(value)
        if (parsedUnit != null) {
            // Only Google Fit readings are checked against isUnitCompatible. Health Connect,
            // Bluetooth and other sources keep any parsed unit, even one that isUnitCompatible
            // would reject for this ID.
            if (source == FlowsheetReadingExternalSource.GOOGLE_FIT) {
                // Check against supported unit list for flowsheet ID
                if (isUnitCompatible(flowsheetId, parsedUnit)) {
                    // isUnitCompatible accepts units only for 32000, 32001, 32006, 32012 and
                    // 32019. For any other ID, such as pulse 32005, a Google Fit reading always
                    // gets the default unit, which is BeatsPerMinute for 32005.
                    return parsedUnit
                }
            } else {
                return parsedUnit
            }
        }
        // This is reached when parsing fails, or when a Google Fit unit is incompatible. For
        // example, a Google Fit weight (32001) whose unit parses to Meter is rejected and resolved
        // to Pound. The result can still be null for IDs that have no default.
        return getDefaultUnit(flowsheetId)
    }

    /**
     * Utility function that returns the Google Fit URL for the given Health Reading.
     */
    @JvmStatic
    fun buildFitUrl(
        flowsheetId: Int,
        startTime: Date,
        endTime: Date,
        pageToken: String?
    ): String {
        // This same lookup also drives isGoogleFitSupported, so an ID either has a URL here or is
        // reported as unsupported.
        val dataSourceId: String = getDataSourceId(flowsheetId)
        // An empty string is returned instead of throwing. Callers must check for it before
        // issuing a request.
        if (StringUtils.isNullOrEmpty(dataSourceId)) {
            // No Google Fit data source for this flowsheetId
            return ""
        }
        // Appending six zeros to the millisecond timestamps turns them into the nanosecond values
        // the Fitness REST datasets path uses. For example, startTime.time = 1000 becomes
        // 1000000000, and the range is written as "start-end". With a page token, the
        // dataPointChanges endpoint is used instead, and the token is URI-encoded so that reserved
        // characters survive in the query string.
        return if (StringUtils.isNullOrEmpty(pageToken)) {
            // First query
            "https://www.googleapis.com/fitness/v1/users/me/dataSources/" + dataSourceId + "/datasets/" + startTime.time + "000000-" + endTime.time + "000000"
        } else {
            // Subsequent queries
            "https://www.googleapis.com/fitness/v1/users/me/dataSources/" + dataSourceId + "/dataPointChanges?pageToken=" + Uri.encode(
                pageToken
            )
        }
    }

    //endregion
    // region Source / Metric Support Checks
    /**
     * Checks whether the given [flowsheetId] is supported by the given [source] (e.g. HealthConnect).
     */
    @JvmStatic
    fun supportsSource(flowsheetId: Int, source: FlowsheetReadingExternalSource): Boolean {
        // Each supported source defers to its own check. Any other enum value of
        // FlowsheetReadingExternalSource yields false.
        return when (source) {
            // This is true for the same eleven IDs that getDataSourceId, getGoogleFitScope and
            // getValueType map.
            FlowsheetReadingExternalSource.GOOGLE_FIT -> isGoogleFitSupported(flowsheetId)
            FlowsheetReadingExternalSource.HEALTH_CONNECT -> isHealthConnectSupported(flowsheetId)
            // isBluetoothSupported is a fixed list and is not derived from any other table in this
            // object.
            FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY -> isBluetoothSupported(flowsheetId)
            else -> false
        }
    }

    /** Checks whether the given [unit] is supported by the given [flowsheetId] */
    fun isUnitCompatible(flowsheetId: Int, unit: FlowsheetReadingUnit?): Boolean {
        // Only the five IDs that convertValue converts have accepted units here. Every other ID,
        // and a null unit, returns false. resolveUnit calls this only for Google Fit readings.
        when (flowsheetId) {
            32000 -> when (unit) {
                // These are the same four height units that convertValue has explicit branches
                // for.
                FlowsheetReadingUnit.Meter, FlowsheetReadingUnit.Centimeter, FlowsheetReadingUnit.Foot, FlowsheetReadingUnit.Inch -> return true
                else -> return false
            }
            32001 -> when (unit) {
                // Pound is accepted here, and convertValue handles it through its else branch with
                // poundsToKilograms.
                FlowsheetReadingUnit.Ounce, FlowsheetReadingUnit.Kilogram, FlowsheetReadingUnit.Pound -> return true
                else -> return false
            }
            32006 -> when (unit) {
                FlowsheetReadingUnit.DegreesFahrenheit, FlowsheetReadingUnit.DegreesCelsius -> return true
                else -> return false
            }
            32012 -> when (unit) {
                FlowsheetReadingUnit.MilligramsPerDeciliter, FlowsheetReadingUnit.MillimolesPerLiter -> return true
                else -> return false
            }
            32019 -> when (unit) {
                // These four distance units match the explicit branches in convertValue for 32019.
                FlowsheetReadingUnit.Mile, FlowsheetReadingUnit.Kilometer, FlowsheetReadingUnit.Meter, FlowsheetReadingUnit.Foot -> return true
                else -> return false
            }
            else -> return false
        }
    }

    /** Checks whether the given [flowsheetId] is supported by Google Fit */
    @JvmStatic
    fun isGoogleFitSupported(flowsheetId: Int): Boolean {
        // Support is defined entirely by getDataSourceId returning a non-empty string. Adding an
        // ID there makes it supported here and lets buildFitUrl produce a URL for it.
        return !StringUtils.isNullOrEmpty(
            getDataSourceId(
                flowsheetId
            )
        )
    }

    /** Checks whether the given [flowsheetId] is supported by Health Connect */
    @JvmStatic
    fun isHealthConnectSupported(flowsheetId: Int): Boolean {
        // Support is defined entirely by the mapping in getRecordClass, so adding a record class
        // there enables the ID here.
        return getRecordClass(flowsheetId) != null
    }

    /** Checks whether the given [flowsheetId] is supported by Bluetooth Low Energy devices */
    fun isBluetoothSupported(flowsheetId: Int): Boolean {
        when (flowsheetId) {
            // There are fifteen IDs, including all three blood pressure IDs (32007, 32008, 32105).
            // Forced vital capacity, forced expiratory volume and peak expiratory flow (32015 to
            // 32017) appear here but not in the Google Fit or Health Connect tables.
            32000, 32001, 32002, 32004, 32005, 32006, 32007, 32008, 32105, 32009, 32010, 32012, 32015, 32016, 32017 -> return true
            else -> return false
        }
    }

    //endregion
    // region Attribute Getters
    /**Utility function when flowsheets do not have a usable unit attached, e.g. from a Google Fit or Health Connect clients */
    private fun getDefaultUnit(flowsheetId: Int): FlowsheetReadingUnit? {
        // This is used as the fallback in resolveUnit. A null result means no unit is assumed for
        // that ID.
        when (flowsheetId) {
            32000 ->
                //Height defaults to inches
                return FlowsheetReadingUnit.Inch

            // Lean body mass (32002) shares the weight default, although convertValue does not
            // convert 32002.
            32001, 32002 ->
                //Weight and lean body mass default to pounds
                return FlowsheetReadingUnit.Pound

            32006 ->
                //Body temperature defaults to Fahrenheit
                return FlowsheetReadingUnit.DegreesFahrenheit

            32012 ->
                //Blood glucose defaults to Milligrams per Deciliter
                return FlowsheetReadingUnit.MilligramsPerDeciliter

            // All three blood pressure IDs share mmHg, whether the reading is systolic, diastolic
            // or the combined row.
            32007, 32008, 32105 -> return FlowsheetReadingUnit.MillimetersOfMercury
            32009 -> return FlowsheetReadingUnit.BreathsPerMinute
            // Pulse and resting heart rate both default to beats per minute.
            32005, 32067 -> return FlowsheetReadingUnit.BeatsPerMinute
            32004, 32010 -> return FlowsheetReadingUnit.Percentage
            32019 -> return FlowsheetReadingUnit.Mile
            // Steps (32018), flights climbed (32023) and wheelchair pushes (32070) are plain
            // counts.
            32018 -> return FlowsheetReadingUnit.Count
            32022 -> return FlowsheetReadingUnit.Kilocalories
            32023 -> return FlowsheetReadingUnit.Count
            32070 -> return FlowsheetReadingUnit.Count
            32088 -> return FlowsheetReadingUnit.Minute
            // Heart rate variability under 32104 is in milliseconds. The other heart rate
            // variability ID, 32068, has no default and falls to null.
            32104 -> return FlowsheetReadingUnit.Millisecond
            32069 -> return FlowsheetReadingUnit.MillilitersPerKilogramPerMinute

            // Dietary
            32026, 32027, 32028, 32029, 32030, 32032, 32033, 32034, 32036 -> return FlowsheetReadingUnit.Gram
            32035 -> return FlowsheetReadingUnit.Kilocalories
            // The dietary IDs are split across grams, kilocalories, milligrams and micrograms.
            // Each ID appears in exactly one of these lists, and IDs 32026 through 32063 are all
            // covered.
            32031, 32038, 32039, 32040, 32041, 32042, 32046, 32050, 32051, 32052, 32054, 32055, 32057, 32058, 32061, 32062, 32063 -> return FlowsheetReadingUnit.Milligram
            32037, 32043, 32044, 32045, 32047, 32048, 32049, 32053, 32056, 32059, 32060 -> return FlowsheetReadingUnit.Microgram

            // Fluids
            32079 -> return FlowsheetReadingUnit.Milliliter
            // Other
            32075 -> return FlowsheetReadingUnit.DegreesFahrenheit
            else ->                 //Universal "assume nothing"
                return null
        }
    }

    /**
     * Resolves the localized display name for a flowsheet ID through the given context. IDs
     * without a mapping, such as 32081 or 32090, return an empty string instead of throwing.
     */
    @JvmStatic
    fun getRowName(flowsheetId: Int, context: Context): String {
        // The empty string is the result for any ID that is not mapped below.
        var rowName = ""
        // Exactly one branch assigns id, so the compiler accepts the val before the check below.
        val id: Int
        when (flowsheetId) {
            32000 -> {
                id = R.string.wp_trackmyhealth_link_row_name_height
            }

            32001 -> {
                id = R.string.wp_trackmyhealth_link_row_name_weight
            }

            32002 -> {
                id = R.string.wp_trackmyhealth_link_row_name_lean_body_mass
            }

            32003 -> {
                id = R.string.wp_trackmyhealth_link_row_name_body_mass_index
            }

            32004 -> {
                id = R.string.wp_trackmyhealth_link_row_name_body_fat_percentage
            }

            32005 -> {
                id = R.string.wp_trackmyhealth_link_row_name_pulse
            }

            32006 -> {
                id = R.string.wp_trackmyhealth_link_row_name_body_temperature
            }

            32007 -> {
                id = R.string.wp_trackmyhealth_link_row_name_blood_pressure_systolic
            }

            32008 -> {
                id = R.string.wp_trackmyhealth_link_row_name_blood_pressure_diastolic
            }

            32009 -> {
                id = R.string.wp_trackmyhealth_link_row_name_respiratory_rate
            }

            32010 -> {
                id = R.string.wp_trackmyhealth_link_row_name_oxygen_saturation
            }

            32011 -> {
                id = R.string.wp_trackmyhealth_link_row_name_peripheral_perfusion_index
            }

            32012 -> {
                id = R.string.wp_trackmyhealth_link_row_name_blood_glucose
            }

            32013 -> {
                id = R.string.wp_trackmyhealth_link_row_name_electrodermal_activity
            }

            32014 -> {
                id = R.string.wp_trackmyhealth_link_row_name_blood_alcohol_content
            }

            32015 -> {
                id = R.string.wp_trackmyhealth_link_row_name_forced_vital_capacity
            }

            32016 -> {
                id = R.string.wp_trackmyhealth_link_row_name_forced_expiratory_volume
            }

            32017 -> {
                id = R.string.wp_trackmyhealth_link_row_name_peak_expiratory_flow_rate
            }

            32018 -> {
                id = R.string.wp_trackmyhealth_link_row_name_steps
            }

            32019 -> {
                id = R.string.wp_trackmyhealth_link_row_name_distance_total
            }

            32020 -> {
                id = R.string.wp_trackmyhealth_link_row_name_distance_cycling
            }

            32021 -> {
                id = R.string.wp_trackmyhealth_link_row_name_resting_calories
            }

            32022 -> {
                id = R.string.wp_trackmyhealth_link_row_name_active_calories
            }

            32023 -> {
                id = R.string.wp_trackmyhealth_link_row_name_flights_climbed
            }

            32024 -> {
                id = R.string.wp_trackmyhealth_link_row_name_number_of_times_fallen
            }

            32025 -> {
                id = R.string.wp_trackmyhealth_link_row_name_inhaler_uses
            }

            32026 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_total_fat
            }

            32027 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_polyunsaturated_fat
            }

            32028 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_monounsaturated_fat
            }

            32029 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_saturated_fat
            }

            32030 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_cholesterol
            }

            32031 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_sodium
            }

            32032 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_carbohydrates
            }

            32033 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_fiber
            }

            32034 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_sugar
            }

            32035 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_calories
            }

            32036 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_protein
            }

            32037 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_a
            }

            32038 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_thiamin
            }

            32039 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_riboflavin
            }

            32040 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_niacin
            }

            32041 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_pantothenic_acid
            }

            32042 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_b6
            }

            32043 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_biotin
            }

            32044 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_folic_acid
            }

            32045 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_b12
            }

            32046 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_c
            }

            32047 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_d
            }

            32048 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_e
            }

            32049 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_vitamin_k
            }

            32050 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_calcium
            }

            32051 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_iron
            }

            32052 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_phosphorus
            }

            32053 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_iodine
            }

            32054 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_magnesium
            }

            32055 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_zinc
            }

            32056 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_selenium
            }

            32057 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_copper
            }

            32058 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_manganese
            }

            32059 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_chromium
            }

            32060 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_molybdenum
            }

            32061 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_chloride
            }

            32062 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_potassium
            }

            32063 -> {
                id = R.string.wp_trackmyhealth_link_row_name_dietary_caffeine
            }

            // The basal and bolus insulin entries use string names without the link_row_name
            // segment that the other entries have.
            32064 -> {
                id = R.string.wp_trackmyhealth_basal_insulin_delivery
            }

            32065 -> {
                id = R.string.wp_trackmyhealth_bolus_insulin_delivery
            }

            32066 -> {
                id = R.string.wp_trackmyhealth_link_row_name_waist_circumference
            }

            32067 -> {
                id = R.string.wp_trackmyhealth_link_row_name_resting_heart_rate
            }

            32068 -> {
                id = R.string.wp_trackmyhealth_link_row_name_heart_rate_variability
            }

            32069 -> {
                id = R.string.wp_trackmyhealth_link_row_name_vo2_max
            }

            32070 -> {
                id = R.string.wp_trackmyhealth_link_row_name_pushes
            }

            32071 -> {
                id = R.string.wp_trackmyhealth_link_row_name_wheelchair_distance
            }

            32072 -> {
                id = R.string.wp_trackmyhealth_link_row_name_swimming_strokes
            }

            32073 -> {
                id = R.string.wp_trackmyhealth_link_row_name_swimming_distance
            }

            32074 -> {
                id =
                    R.string.wp_trackmyhealth_link_row_name_downhill_snow_sports_distance
            }

            32075 -> {
                id = R.string.wp_trackmyhealth_link_row_name_basal_body_temperature
            }

            32076 -> {
                id = R.string.wp_trackmyhealth_link_row_name_uv_index
            }

            32077 -> {
                id =
                    R.string.wp_trackmyhealth_link_row_name_headphone_audio_levels
            }

            32078 -> {
                id =
                    R.string.wp_trackmyhealth_link_row_name_environmental_sound_levels
            }

            32079 -> {
                id = R.string.wp_trackmyhealth_link_row_name_water
            }

            32080 -> {
                id = R.string.wp_trackmyhealth_link_row_name_mindful_minutes
            }

            32087 -> {
                id = R.string.wp_trackmyhealth_link_row_name_toothbrushing
            }

            32088 -> {
                id = R.string.wp_trackmyhealth_link_row_name_exercise_minutes
            }

            32089 -> {
                id = R.string.wp_trackmyhealth_link_row_name_stand_minutes
            }

            32091 -> {
                id =
                    R.string.wp_trackmyhealth_link_row_name_walking_heart_rate_average
            }

            32092 -> {
                id =
                    R.string.wp_trackmyhealth_link_row_name_irregular_heart_rhythm_event
            }

            32093 -> {
                id =
                    R.string.wp_trackmyhealth_link_row_name_low_heart_rate_event
            }

            32094 -> {
                id =
                    R.string.wp_trackmyhealth_link_row_name_high_heart_rate_event
            }

            32095 -> {
                id = R.string.wp_trackmyhealth_link_row_name_walking_asymmetry
            }

            32096 -> {
                id =
                    R.string.wp_trackmyhealth_link_row_name_double_support_time
            }

            32097 -> {
                id =
                    R.string.wp_trackmyhealth_link_row_name_walking_step_length
            }

            32098 -> {
                id = R.string.wp_trackmyhealth_link_row_name_walking_speed
            }

            32099 -> {
                id =
                    R.string.wp_trackmyhealth_link_row_name_walking_steadiness
            }

            32101 -> {
                id =
                    R.string.wp_trackmyhealth_link_row_name_stair_ascent_speed
            }

            32102 -> {
                id =
                    R.string.wp_trackmyhealth_link_row_name_stair_descent_speed
            }

            32103 -> {
                id =
                    R.string.wp_trackmyhealth_link_row_name_six_minute_walk
            }

            32104 -> {
                // 32104 uses the same display string as 32068, so both IDs show the same row name.
                id =
                    R.string.wp_trackmyhealth_link_row_name_heart_rate_variability
            }

            // The combined blood pressure row (32105) has its own name, separate from the systolic
            // (32007) and diastolic (32008) rows.
            32105 -> {
                id = R.string.wp_trackmyhealth_link_row_name_blood_pressure
            }

            else -> id = 0
        }

        // Zero marks "no mapping", because Android never assigns 0 as a resource ID. Skipping
        // getString here avoids a lookup failure for unknown IDs.
        if (id != 0) {
            rowName = context.getString(id)
        }

        return rowName
    }

    /**
     * Returns the Google Fit data source ID for a flowsheet. The empty string for unsupported IDs
     * is the signal that isGoogleFitSupported and buildFitUrl test for.
     */
    @JvmStatic
    fun getDataSourceId(flowsheetId: Int): String {
        return when (flowsheetId) {
            // Google Fit
            32000 -> "derived:com.google.height:com.google.android.gms:merge_height"
            32005 -> "derived:com.google.heart_rate.bpm:com.google.android.gms:merge_heart_rate_bpm"
            32001 -> "derived:com.google.weight:com.google.android.gms:merge_weight"
            32010 -> "derived:com.google.oxygen_saturation:com.google.android.gms:merged"
            32012 -> "derived:com.google.blood_glucose:com.google.android.gms:merged"
            // Systolic, diastolic and combined blood pressure all read from one data source.
            // Telling the readings apart is left to whoever handles the returned data points.
            32105,
            32008,
            32007 -> "derived:com.google.blood_pressure:com.google.android.gms:merged"
            32006 -> "derived:com.google.body.temperature:com.google.android.gms:merged"
            32019 -> "derived:com.google.distance.delta:com.google.android.gms:merge_distance_delta"
            // Steps and distance use delta data sources, so each point is an increment over its
            // interval and not a running total.
            32018 -> "derived:com.google.step_count.delta:com.google.android.gms:estimated_steps"

            // Unsupported
            else -> ""
        }
    }

    /**
     * Gives the read scope needed for each Google Fit ID, over the same eleven IDs as
     * getDataSourceId. Unsupported IDs get null.
     */
    @JvmStatic
    fun getGoogleFitScope(flowsheetId: Int): GoogleFitScope? {
        return when (flowsheetId) {
            32000 -> GoogleFitScope.BODY_READ
            32005 -> GoogleFitScope.HEART_RATE_READ
            32001 -> GoogleFitScope.BODY_READ
            32010 -> GoogleFitScope.OXYGEN_SATURATION_READ
            32012 -> GoogleFitScope.BLOOD_GLUCOSE_READ
            32105,
            32008,
            32007
            -> GoogleFitScope.BLOOD_PRESSURE_READ
            32006 -> GoogleFitScope.BODY_TEMPERATURE_READ
            // Distance (32019) is gated by LOCATION_READ, not ACTIVITY_READ, which applies only to
            // steps (32018).
            32019 -> GoogleFitScope.LOCATION_READ
            32018 -> GoogleFitScope.ACTIVITY_READ
            else -> null
        }
    }

    /**
     * Says which value field the Google Fit data points for an ID carry. It covers the same eleven
     * IDs as getDataSourceId and returns null for others.
     */
    @JvmStatic
    fun getValueType(flowsheetId: Int): GoogleFitValueType? {
        return when (flowsheetId) {
            32000 -> GoogleFitValueType.FLOAT_POINT_VALUE
            32005 -> GoogleFitValueType.FLOAT_POINT_VALUE
            32001 -> GoogleFitValueType.FLOAT_POINT_VALUE
            32010 -> GoogleFitValueType.FLOAT_POINT_VALUE
            32012 -> GoogleFitValueType.FLOAT_POINT_VALUE
            32105,
            32008,
            32007
            -> GoogleFitValueType.FLOAT_POINT_VALUE
            32006 -> GoogleFitValueType.FLOAT_POINT_VALUE
            32019 -> GoogleFitValueType.FLOAT_POINT_VALUE
            // Steps are the only integer-valued metric. Every other supported ID uses
            // floating-point values.
            32018 -> GoogleFitValueType.INTEGER_VALUE
            else -> null
        }
    }

    //endregion
    // region Health Connect Support
    @JvmStatic
    fun getRecordClass(flowsheetId: Int): KClass<out Record>? {
        // Gives the Health Connect record type to read for each ID. Every dietary ID from 32026 to
        // 32063 maps to NutritionRecord, so the class alone does not say which nutrient field to
        // read; the flowsheet ID must also be carried along.
        return when (flowsheetId) {
            32000 -> HeightRecord::class
            32001 -> WeightRecord::class
            32002 -> LeanBodyMassRecord::class
            32004 -> BodyFatRecord::class
            32005 -> HeartRateRecord::class
            32006 -> BodyTemperatureRecord::class
            32009 -> RespiratoryRateRecord::class
            32010 -> OxygenSaturationRecord::class
            // All three blood pressure IDs read BloodPressureRecord, whose systolic and diastolic
            // values live in the same record.
            32105,
            32007,
            32008
            -> BloodPressureRecord::class
            32012 -> BloodGlucoseRecord::class
            32018 -> StepsRecord::class
            32019 -> DistanceRecord::class
            32022 -> ActiveCaloriesBurnedRecord::class
            32023 -> FloorsClimbedRecord::class
            32075 -> BasalBodyTemperatureRecord::class
            // Dietary
            32026 -> NutritionRecord::class
            32027 -> NutritionRecord::class
            32028 -> NutritionRecord::class
            32029 -> NutritionRecord::class
            32030 -> NutritionRecord::class
            32031 -> NutritionRecord::class
            32032 -> NutritionRecord::class
            32033 -> NutritionRecord::class
            32034 -> NutritionRecord::class
            32035 -> NutritionRecord::class
            32036 -> NutritionRecord::class
            32037 -> NutritionRecord::class
            32038 -> NutritionRecord::class
            32039 -> NutritionRecord::class
            32040 -> NutritionRecord::class
            32041 -> NutritionRecord::class
            32042 -> NutritionRecord::class
            32043 -> NutritionRecord::class
            32044 -> NutritionRecord::class
            32045 -> NutritionRecord::class
            32046 -> NutritionRecord::class
            32047 -> NutritionRecord::class
            32048 -> NutritionRecord::class
            32049 -> NutritionRecord::class
            32050 -> NutritionRecord::class
            32051 -> NutritionRecord::class
            32052 -> NutritionRecord::class
            32053 -> NutritionRecord::class
            32054 -> NutritionRecord::class
            32055 -> NutritionRecord::class
            32056 -> NutritionRecord::class
            32057 -> NutritionRecord::class
            32058 -> NutritionRecord::class
            32059 -> NutritionRecord::class
            32060 -> NutritionRecord::class
            32061 -> NutritionRecord::class
            32062 -> NutritionRecord::class
            32063 -> NutritionRecord::class
            // Exercise minutes (32088) come from ExerciseSessionRecord, and getAggregateMetric
            // offers that record's duration total for this ID.
            32088 -> ExerciseSessionRecord::class
            32079 -> HydrationRecord::class
            32104 -> HeartRateVariabilityRmssdRecord::class
            32067 -> RestingHeartRateRecord::class
            32069 -> Vo2MaxRecord::class
            32070 -> WheelchairPushesRecord::class
            else -> null
        }
    }

    //endregion
    // region Miscellaneous attribute getters, etc.
    @JvmStatic
    fun getMetricIconRes(flowsheetId: Int): Int {
        // Zero is returned when an ID has no icon, so callers must treat 0 as "no drawable".
        var imageResId = 0
        when (flowsheetId) {
            32000 -> imageResId =
                R.drawable.metric_height

            32005 -> imageResId =
                R.drawable.metric_pulse

            // Weight, body fat percentage (32004) and lean body mass share the weight icon.
            32001,
            32004,
            32002 -> imageResId = R.drawable.metric_weight

            32010 -> imageResId =
                R.drawable.metric_blooddrop

            32012 -> imageResId =
                R.drawable.metric_glucose

            32105,
            32008,
            32007
            -> imageResId = R.drawable.metric_bloodpressure

            32006 -> imageResId =
                R.drawable.metric_temperature

            32018 -> imageResId =
                R.drawable.metric_steps

            32019 -> imageResId =
                R.drawable.metric_running

            32022 -> imageResId =
                R.drawable.metric_flame

            32023 -> imageResId =
                R.drawable.metric_stairs

            32009 -> imageResId =
                R.drawable.metric_lungs

            // Basal body temperature reuses the body temperature icon.
            32075
            -> imageResId = R.drawable.metric_temperature

            32079 -> imageResId =
                R.drawable.metric_water

            32067 -> imageResId =
                R.drawable.metric_pulse

            // VO2 max shares the lungs icon with respiratory rate (32009).
            32069 -> imageResId =
                R.drawable.metric_lungs

            32088 -> imageResId =
                R.drawable.metric_exercise

            32104 -> imageResId =
                R.drawable.metric_pulse

            32070 -> imageResId =
                R.drawable.metric_wheelchair

            else -> {
                // Dietary readings
                if (flowsheetId in 32026..32063) {
                    // The inclusive range 32026 to 32063 covers every dietary ID. None of them is
                    // matched earlier in this when, so they all reach this branch.
                    imageResId = R.drawable.metric_dietary
                }
            }
        }
        // For example, 32030 gets metric_dietary through the range check, while 32064 falls
        // outside the range and returns 0.
        return imageResId
    }

    /**Small summary inner text (not row name) for the given flowsheet; currently always empty. */
    fun getSummary(flowsheetId: Int, context: Context): String {
        return ""
    }

    @JvmStatic
    fun isAggregatable(flowsheetId: Int): Boolean {
        // Only the four IDs that getAggregateMetric maps can be aggregated. Every other ID,
        // including all Health Connect-supported vitals, reports false.
        return getAggregateMetric(flowsheetId) != null
    }

    fun getAggregateMetric(flowsheetId: Int): AggregateMetric<*>? {
        // The metrics have different result types (step and push counts, a distance, an exercise
        // duration). That is why the return type is a star projection, and callers must handle
        // each concrete type.
        return when (flowsheetId) {
            // Steps and wheelchair pushes both use a COUNT_TOTAL metric, but from different record
            // types.
            32018 -> StepsRecord.COUNT_TOTAL
            32019 -> DistanceRecord.DISTANCE_TOTAL
            // Exercise minutes are aggregated as a total duration; turning it into minutes is left
            // to the caller.
            32088 -> ExerciseSessionRecord.EXERCISE_DURATION_TOTAL
            32070 -> WheelchairPushesRecord.COUNT_TOTAL
            else -> null
        }
    }

    //endregion
}
