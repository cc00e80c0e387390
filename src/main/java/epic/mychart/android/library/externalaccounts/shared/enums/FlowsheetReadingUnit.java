/*
 * Lists the units a flowsheet reading can carry and turns a unit string into its constant by
 * matching the string against constant names without regard to case.
 */
package epic.mychart.android.library.externalaccounts.shared.enums;

import androidx.annotation.Nullable;

/**
 * Units of a flowsheet reading; the name is the unit string the server uses.
 */
public enum FlowsheetReadingUnit {
    BeatsPerMinute,
    BreathsPerMinute,
    Calories,
    Centimeter,
    Count,
    DegreesCelsius,
    DegreesFahrenheit,
    FluidOunce,
    Foot,
    Gram,
    Inch,
    Joules,
    Kilocalories,
    Kilogram,
    Kilojoules,
    Kilometer,
    Liter,
    Meter,
    Microgram,
    Mile,
    Milligram,
    MilligramsPerDeciliter,
    Milliliter,
    MillilitersPerKilogramPerMinute,
    MillimetersOfMercury,
    MillimolesPerLiter,
    Millisecond,
    Minute,
    Ounce,
    Percentage,
    Pound;

    @Nullable
    public static FlowsheetReadingUnit fromString(@Nullable String value) {
        for (FlowsheetReadingUnit unit : values()) {
            // equalsIgnoreCase returns false for a null argument, so null input falls through to
            // the null result; "kilogram" and "KILOGRAM" both give Kilogram.
            if (unit.name().equalsIgnoreCase(value)) {
                return unit;
            }
        }
        // A string that matches no constant name yields null rather than an error.
        return null;
    }
}
