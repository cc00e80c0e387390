package epic.mychart.android.library.trackmyhealth.models;

import com.google.gson.annotations.SerializedName;

/**
 * A reading of a flowsheet row as the server keeps it: the row's name, the value with its unit and when it was taken.
 */
public class FlowsheetReading {
    @SerializedName("Name")
    private String name;
    @SerializedName("Value")
    private String value;
    /**
     * The unit may be null. The readings screen then shows the value alone.
     */
    @SerializedName("Unit")
    private String unit;
    /**
     * This is kept as the string the server sent and shown unformatted.
     */
    @SerializedName("InstantTaken")
    private String instantTaken;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    public String getInstantTaken() {
        return instantTaken;
    }
}
