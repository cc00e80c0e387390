package epic.mychart.android.library.trackmyhealth.enums;

/**
 * Where an external flowsheet reading came from; the string is the name the server uses.
 */
public enum FlowsheetReadingExternalSource {
    UNKNOWN(""),
    GOOGLE_FIT("GoogleFit"),
    HEALTH_CONNECT("HealthConnect"),
    BLUETOOTH_LOW_ENERGY("BluetoothLowEnergy");

    private final String string;

    FlowsheetReadingExternalSource(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }
}
