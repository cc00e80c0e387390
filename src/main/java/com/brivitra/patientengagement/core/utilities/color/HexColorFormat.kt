package com.brivitra.patientengagement.core.utilities.color

/**
 * Order of the channels in a hex colour string.
 */
enum class HexColorFormat {
    RRGGBBAA,
    AARRGGBB
}
