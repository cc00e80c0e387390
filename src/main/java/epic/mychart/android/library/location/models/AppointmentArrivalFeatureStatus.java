package epic.mychart.android.library.location.models;

/**
 * Where the appointment arrival feature stands on this device; the value is what the device registration reports.
 */
public enum AppointmentArrivalFeatureStatus {
    /**
     * These numbers, not the ordinals, go out with the device registration; keep them fixed when
     * adding or reordering.
     */
    DISABLED(0),
    ENABLED(1),
    ONBOARDING_NOT_SHOWN(2),
    /** The setting is on, but a permission or other requirement is missing */
    MISSING_SETUP_REQUIREMENT(3);

    private final int value;

    AppointmentArrivalFeatureStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
