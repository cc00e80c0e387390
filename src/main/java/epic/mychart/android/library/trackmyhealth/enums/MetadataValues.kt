/*
 * Groups the metadata keys and their allowed values as nested enums. Kotlin enum names are sent as
 * they stand, so renaming a constant changes what the server receives.
 */
package epic.mychart.android.library.trackmyhealth.enums

/**
 * Metadata keys and values sent with external flowsheet readings; each name is the string the server uses.
 */
object MetadataValues {
    /**
     * Keys are split across two enums, this one and StrictMetadataKey, and neither shares a
     * constant with the other.
     */
    enum class LooseMetadataKey {
        FromCurrentTimeline,
        HealthDeviceSpecialization,
        HealthDeviceSubSpecializations,
        NetworkType,
        OriginalSource,
        RecordingMethod,
        SourceDeviceManufacturer,
        SourceDeviceModel,
        SourceDeviceType,
        TimeSyncSource
    }

    /**
     * BloodGlucoseMealTime and VO2MaxTestType share their names with value enums below.
     */
    enum class StrictMetadataKey {
        BloodGlucoseMealTime,
        ManuallyEntered,
        SourceDeviceName,
        SourceDeviceUUID,
        UUID,
        VO2MaxTestType
    }

    /**
     * Named like the StrictMetadataKey of the same name; likewise DeviceType, NetworkType and
     * RecordingMethod match key names.
     */
    enum class BloodGlucoseMealTime {
        Fasting,
        Postprandial,
        Preprandial
    }

    enum class VO2MaxTestType {
        MaxExercise,
        PredictionNonExercise,
        PredictionSubMaxExercise
    }

    enum class DeviceType {
        ChestStrap,
        FitnessBand,
        HeadMounted,
        Phone,
        Ring,
        Scale,
        SmartDisplay,
        Watch
    }

    enum class NetworkType {
        WiFiAndCellular,
        WiFiOnly
    }

    enum class RecordingMethod {
        ActivelyRecorded,
        AutomaticallyRecorded
    }
}
