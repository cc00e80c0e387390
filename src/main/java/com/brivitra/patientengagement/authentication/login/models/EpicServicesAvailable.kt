/*
 * Turns the feature bit masks in the user data into sets of enum constants, one enum type per
 * release year. Each enum's toEnumSet passes its mask to maskToEnumSet, which keeps every constant
 * whose ordinal's bit is set. Because of this, the order of the constants is what ties each one to
 * a server bit.
 */
package com.brivitra.patientengagement.authentication.login.models

import java.util.EnumSet

// Server features, one enum per release year. The user data carries each year as a Long bit mask:
// the constant at position n is available when bit n is set.

private inline fun <reified E : Enum<E>> maskToEnumSet(mask: Long): EnumSet<E> =
    enumValues<E>().filterTo(EnumSet.noneOf(E::class.java)) { mask and (1L shl it.ordinal) != 0L }

/**
 * An enum with no constants, so toEnumSet returns an empty set for any mask.
 */
enum class EpicServicesAvailable2011 {
    ;

    companion object {
        /**
         * The reified type argument lets maskToEnumSet list this enum's constants and build an
         * EnumSet of its class from the type alone.
         */
        fun toEnumSet(mask: Long): EnumSet<EpicServicesAvailable2011> = maskToEnumSet<EpicServicesAvailable2011>(mask)
    }
}

enum class EpicServicesAvailable2012 {
    ;

    companion object {
        fun toEnumSet(mask: Long): EnumSet<EpicServicesAvailable2012> = maskToEnumSet<EpicServicesAvailable2012>(mask)
    }
}

enum class EpicServicesAvailable2013 {
    ;

    companion object {
        fun toEnumSet(mask: Long): EnumSet<EpicServicesAvailable2013> = maskToEnumSet<EpicServicesAvailable2013>(mask)
    }
}

enum class EpicServicesAvailable2014 {
    ;

    companion object {
        fun toEnumSet(mask: Long): EnumSet<EpicServicesAvailable2014> = maskToEnumSet<EpicServicesAvailable2014>(mask)
    }
}

enum class EpicServicesAvailable2015 {
    ;

    companion object {
        fun toEnumSet(mask: Long): EnumSet<EpicServicesAvailable2015> = maskToEnumSet<EpicServicesAvailable2015>(mask)
    }
}

/**
 * Example: a mask of 5 (binary 101) gives PUSH_NOTIFICATIONS and PREFERENCES_EDIT, and bits above
 * 2 are ignored because no constant has that ordinal.
 */
enum class EpicServicesAvailable2016 {
    PUSH_NOTIFICATIONS,
    GET_PREFERENCES,
    PREFERENCES_EDIT;

    companion object {
        fun toEnumSet(mask: Long): EnumSet<EpicServicesAvailable2016> = maskToEnumSet<EpicServicesAvailable2016>(mask)
    }
}

/**
 * Inserting or reordering constants would shift which server bit each one reads; appending one
 * keeps the existing meanings.
 */
enum class EpicServicesAvailable2017 {
    PASSWORD_SERVICES,
    GEOLOCATION_SIGNIN,
    PATIENT_ESTIMATES;

    companion object {
        fun toEnumSet(mask: Long): EnumSet<EpicServicesAvailable2017> = maskToEnumSet<EpicServicesAvailable2017>(mask)
    }
}

enum class EpicServicesAvailable2018 {
    ;

    companion object {
        fun toEnumSet(mask: Long): EnumSet<EpicServicesAvailable2018> = maskToEnumSet<EpicServicesAvailable2018>(mask)
    }
}

/**
 * Only position counts in decoding, so the mixed naming style does not change the bits:
 * MO_MEDICATIONS reads bit 0 and H2GAffiliateBranding reads bit 2.
 */
enum class EpicServicesAvailable2019 {
    MO_MEDICATIONS,
    PushNotificationDeepLink,
    H2GAffiliateBranding;

    companion object {
        fun toEnumSet(mask: Long): EnumSet<EpicServicesAvailable2019> = maskToEnumSet<EpicServicesAvailable2019>(mask)
    }
}

enum class EpicServicesAvailable2020 {
    ;

    companion object {
        fun toEnumSet(mask: Long): EnumSet<EpicServicesAvailable2020> = maskToEnumSet<EpicServicesAvailable2020>(mask)
    }
}

enum class EpicServicesAvailable2021 {
    ;

    companion object {
        fun toEnumSet(mask: Long): EnumSet<EpicServicesAvailable2021> = maskToEnumSet<EpicServicesAvailable2021>(mask)
    }
}

/**
 * With two constants only bits 0 and 1 matter: a mask of 3 gives both, and a mask of 4 gives an
 * empty set.
 */
enum class EpicServicesAvailable2022 {
    MO_COMMUNICATION_PREFERENCES,
    MO_APPOINTMENT_ARRIVAL;

    companion object {
        fun toEnumSet(mask: Long): EnumSet<EpicServicesAvailable2022> = maskToEnumSet<EpicServicesAvailable2022>(mask)
    }
}

enum class EpicServicesAvailable2023 {
    ;

    companion object {
        fun toEnumSet(mask: Long): EnumSet<EpicServicesAvailable2023> = maskToEnumSet<EpicServicesAvailable2023>(mask)
    }
}

/**
 * A mask of -1 has every bit set and returns all three constants.
 */
enum class EpicServicesAvailable2024 {
    PATIENT_ACCESS_UPDATES,
    HEALTH_CONNECT,
    DRIVING_DIRECTIONS_CONSENT_ENABLED;

    companion object {
        fun toEnumSet(mask: Long): EnumSet<EpicServicesAvailable2024> = maskToEnumSet<EpicServicesAvailable2024>(mask)
    }
}

/**
 * Like the other empty years, this returns an empty set for any mask.
 */
enum class EpicServicesAvailable2025 {
    ;

    companion object {
        fun toEnumSet(mask: Long): EnumSet<EpicServicesAvailable2025> = maskToEnumSet<EpicServicesAvailable2025>(mask)
    }
}
