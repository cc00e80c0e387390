package epic.mychart.android.library.trackmyhealth.enums;

/**
 * Where an external flowsheet reading came from; the string is the name the server uses.
 */
public enum FlowsheetReadingExternalSource {
    /**
     * UNKNOWN also stands for any stored value that matches no source.
     */
    UNKNOWN(0, ""),
    GOOGLE_FIT(1, "GoogleFit"),
    HEALTH_CONNECT(2, "HealthConnect"),
    /**
     * These numbers are stored and sent, so an existing source must keep its value.
     */
    BLUETOOTH_LOW_ENERGY(3, "BluetoothLowEnergy");

    private final int value;
    private final String string;

    FlowsheetReadingExternalSource(int value, String string) {
        this.value = value;
        this.string = string;
    }

    /**
     * @return the source stored under the value, or UNKNOWN
     */
    public static FlowsheetReadingExternalSource getExternalSource(int value) {
        // For example, a stored value of 7 matches nothing and gives UNKNOWN.
        for (FlowsheetReadingExternalSource source : values()) {
            if (source.value == value) {
                return source;
            }
        }
        return UNKNOWN;
    }

    /** The number the source is stored and sent under */
    public int getValue() {
        return value;
    }

    public String getString() {
        return string;
    }
}
