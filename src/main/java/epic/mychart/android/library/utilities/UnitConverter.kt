/*
 * Converts a device reading into the unit a flowsheet row wants in two hops. The device unit is
 * first mapped to its flowsheet unit, then toBase brings the value to meters, kilograms, degrees
 * Celsius or mmol/L, and the when in convert scales that base value out to the target. Any step
 * that has no answer returns the input unchanged, so callers get a number back for every pair,
 * converted or not.
 */
package epic.mychart.android.library.utilities

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.HealthObservationUnit
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingUnit

/** Converts a device's measurement into the unit a flowsheet row asks for */
object UnitConverter {
    /** Converts [value] from [from] to [to] through the base unit; a unit pair without a conversion keeps the value */
    fun convert(value: Double, from: HealthObservationUnit, to: FlowsheetReadingUnit): Double {
        // A device unit with no flowsheet counterpart stops here, and the value passes through as
        // read.
        val fromUnit = from.readingUnit ?: return value
        if (fromUnit == to) return value
        // toBase gives null for any unit outside the nine it lists, which again leaves the value
        // as read.
        val base = toBase(fromUnit, value) ?: return value
        // Example: 150 Pound to Kilogram gives 150 × 0.45359237 ≈ 68.04 from toBase, returned as
        // is; 98.6 DegreesFahrenheit to DegreesCelsius gives (98.6 − 32) × 5 / 9 = 37.
        return when (to) {
            FlowsheetReadingUnit.Centimeter -> base * 100
            // Dividing by the meters per inch undoes inchesToMeters: 1.778 m gives 70 in.
            FlowsheetReadingUnit.Inch -> base / UnitConversionUtils.METERS_PER_INCH
            FlowsheetReadingUnit.Kilogram, FlowsheetReadingUnit.DegreesCelsius, FlowsheetReadingUnit.MillimolesPerLiter -> base
            FlowsheetReadingUnit.Pound -> base / UnitConversionUtils.KILOGRAMS_PER_POUND
            FlowsheetReadingUnit.DegreesFahrenheit -> base * 9 / 5 + 32
            FlowsheetReadingUnit.MilligramsPerDeciliter -> base * UnitConversionUtils.MILLIGRAMS_PER_DECILITER_PER_MILLIMOLE_PER_LITER
            else -> value
        }
    }

    private fun toBase(unit: FlowsheetReadingUnit, value: Double): Double? = when (unit) {
        FlowsheetReadingUnit.Centimeter -> UnitConversionUtils.centimetersToMeters(value)
        FlowsheetReadingUnit.Inch -> UnitConversionUtils.inchesToMeters(value)
        FlowsheetReadingUnit.Pound -> UnitConversionUtils.poundsToKilograms(value)
        FlowsheetReadingUnit.DegreesFahrenheit -> UnitConversionUtils.fahrenheitToCelsius(value)
        FlowsheetReadingUnit.MilligramsPerDeciliter -> UnitConversionUtils.milligramsPerDeciliterToMillimolesPerLiter(value)
        FlowsheetReadingUnit.Kilogram, FlowsheetReadingUnit.DegreesCelsius, FlowsheetReadingUnit.MillimolesPerLiter -> value
        else -> null
    }
}
