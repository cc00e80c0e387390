package epic.mychart.android.library.trackmyhealth.models;

import com.google.gson.annotations.SerializedName;

/**
 * One of the patient's flowsheets on the organization's server: a set of rows (weight, blood pressure...) the
 * patient takes readings for. An active one still takes readings; a completed one is kept for its history.
 */
public class Flowsheet {
    /**
     * Gson fills these fields from the JSON names. A missing "IsActive" leaves active false, and
     * missing strings stay null.
     */
    @SerializedName("ID")
    private String id;
    @SerializedName("Name")
    private String name;
    @SerializedName("IsActive")
    private boolean active;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }
}
