package epic.mychart.android.library.externalaccounts.shared.models;

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIUtilKt;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource;

/**
 * The patient's account with one external source (Google Fit, Health Connect or Bluetooth devices) as
 * the server describes it: whether linking is allowed, the link state, the linked devices, how far back
 * to sync and the flowsheet rows (with their units) the server accepts.
 */
public class ExternalAccountInfo {
    @SerializedName("IsAllowExternalAccountLinking")
    private boolean allowExternalAccountLinking;

    @SerializedName("LinkInformation")
    private LinkInformation linkInformation = new LinkInformation();

    @SerializedName("LinkedDevices")
    private List<LinkedDevice> linkedDevices = new ArrayList<>();

    @SerializedName("MaxSyncDays")
    private int maxSyncDays;

    @SerializedName("AllowedRows")
    private List<AllowedRowInformation> allowedRows = new ArrayList<>();

    // The server does not send the source; the loader sets it.
    private transient FlowsheetReadingExternalSource externalSource = FlowsheetReadingExternalSource.UNKNOWN;
    /**
     * These are transient, so Gson neither reads nor writes them. They stay empty until
     * normalizeSettings runs.
     */
    private transient int[] rowIds = new int[0];
    private transient HashMap<Integer, String> unitMap = new HashMap<>();

    public boolean isAllowExternalAccountLinking() {
        return allowExternalAccountLinking;
    }

    public LinkInformation getLinkInformation() {
        return linkInformation;
    }

    /**
     * May be null before normalizeSettings if the JSON held an explicit null.
     */
    public List<LinkedDevice> getLinkedDevices() {
        return linkedDevices;
    }

    /**
     * @return true when the device with that id is linked to the account from another phone
     */
    public boolean isLinkedByOtherUser(String deviceId) {
        // A device with no host id never equals this phone's id, so it counts as linked from
        // another phone. A device with no id never matches.
        IApplicationComponentAPI applicationAPI = ComponentAPIUtilKt.getApplicationComponentAPI();
        String thisPhone = applicationAPI != null ? applicationAPI.getDeviceId() : "";
        for (LinkedDevice device : linkedDevices) {
            // Ids are compared ignoring case, both the device id and the host id.
            if (device.getDeviceId() != null && device.getDeviceId().equalsIgnoreCase(deviceId) && !thisPhone.equalsIgnoreCase(device.getHostDeviceId())) {
                return true;
            }
        }
        return false;
    }

    public int getMaxSyncDays() {
        return maxSyncDays;
    }

    public List<AllowedRowInformation> getAllowedRows() {
        return allowedRows;
    }

    public FlowsheetReadingExternalSource getExternalSource() {
        return externalSource;
    }

    public void setExternalSource(FlowsheetReadingExternalSource externalSource) {
        this.externalSource = externalSource;
    }

    /**
     * @return the row types the server accepts readings for
     */
    public int[] getRowIds() {
        // The same array normalizeSettings built, not a copy. It is empty before normalizeSettings
        // has run.
        return rowIds;
    }

    /**
     * @return the unit of each row type, by row type
     */
    public HashMap<Integer, String> getSyncSettings() {
        // Holds only the rows that came with a value. It is empty before normalizeSettings.
        return unitMap;
    }

    /**
     * Fills in what the server left out and derives the row types and their units from the allowed rows.
     */
    public void normalizeSettings() {
        // A JSON null overwrites the field defaults, so they are put back here before they are
        // used.
        if (linkInformation == null) {
            linkInformation = new LinkInformation();
        }
        if (linkedDevices == null) {
            linkedDevices = new ArrayList<>();
        }
        if (allowedRows == null) {
            allowedRows = new ArrayList<>();
        }
        // Example: allowed rows (5, "kg") and (7, null) give rowIds [5, 7] and a unit map of {5:
        // "kg"}.
        rowIds = new int[allowedRows.size()];
        unitMap = new HashMap<>();
        for (int i = 0; i < allowedRows.size(); i++) {
            AllowedRowInformation row = allowedRows.get(i);
            rowIds[i] = row.getRowType();
            if (row.getRowValue() != null) {
                unitMap.put(row.getRowType(), row.getRowValue());
            }
        }
    }

    /**
     * The state of the link between the patient's account and the source.
     */
    public static class LinkInformation {
        @SerializedName("IsLinked")
        private boolean linked;

        @SerializedName("IsConnected")
        private boolean connected;

        @SerializedName("IsStarted")
        private boolean started;

        @SerializedName("IsCompleted")
        private boolean completed;

        public boolean isLinked() {
            return linked;
        }

        public void setLinked(boolean linked) {
            this.linked = linked;
        }

        public boolean isConnected() {
            return connected;
        }

        public void setConnected(boolean connected) {
            this.connected = connected;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isCompleted() {
            return completed;
        }
    }
}
