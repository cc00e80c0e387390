/*
 * Holds the factors and one-way conversions that bring lengths to meters, masses to kilograms,
 * temperatures to degrees Celsius and mg/dL to mmol/L. Feet, miles and ounces chain through
 * inches, feet and pounds, and UnitConverter divides by the same constants to go back out of the
 * base unit.
 */
package epic.mychart.android.library.utilities

/** Conversions into the base unit of each measurement (meters, kilograms, degrees Celsius, mmol/L) */
object UnitConversionUtils {
    const val METERS_PER_INCH = 0.0254
    const val KILOGRAMS_PER_POUND = 0.45359237
    const val MILLIGRAMS_PER_DECILITER_PER_MILLIMOLE_PER_LITER = 18.0

    fun centimetersToMeters(value: Double) = value / 100

    fun metersToCentimeters(value: Double) = value * 100

    fun inchesToMeters(value: Double) = value * METERS_PER_INCH

    fun feetToMeters(value: Double) = inchesToMeters(value * 12)

    fun milesToMeters(value: Double) = feetToMeters(value * 5280)

    fun kilometersToMeters(value: Double) = value * 1000

    fun poundsToKilograms(value: Double) = value * KILOGRAMS_PER_POUND

    fun ouncesToKilograms(value: Double) = poundsToKilograms(value / 16)

    /**
     * Example: 212 becomes (212 − 32) × 5 / 9 = 100, and 98.6 becomes 37.
     */
    fun fahrenheitToCelsius(value: Double) = (value - 32) * 5 / 9

    fun milligramsPerDeciliterToMillimolesPerLiter(value: Double) = value / MILLIGRAMS_PER_DECILITER_PER_MILLIMOLE_PER_LITER
}
