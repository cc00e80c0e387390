package epic.mychart.android.library.externalaccounts.shared.models;

import android.os.Build;

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIUtilKt;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource;

/**
 * A device linked to the patient's account for an external source.
 */
public class LinkedDevice {
    @SerializedName("DeviceId")
    private final String deviceId;

    @SerializedName("Name")
    private final String name;

    @SerializedName("Source")
    private final FlowsheetReadingExternalSource source;

    /** This phone's id when the device was linked from it */
    @SerializedName("HostDeviceId")
    private String hostDeviceId;

    public LinkedDevice(String deviceId, String name, FlowsheetReadingExternalSource source) {
        this.deviceId = deviceId;
        this.name = name;
        this.source = source;
    }

    /**
     * @return this phone as the device a whole source (Google Fit, Health Connect) is linked through
     */
    public static LinkedDevice fromSource(FlowsheetReadingExternalSource source) {
        IApplicationComponentAPI applicationAPI = ComponentAPIUtilKt.getApplicationComponentAPI();
        // With no application API the id is left empty. The name is the phone's model.
        return new LinkedDevice(applicationAPI != null ? applicationAPI.getDeviceId() : "", Build.MODEL, source);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public FlowsheetReadingExternalSource getSource() {
        return source;
    }

    /**
     * Only JSON deserialization sets this field; a device built with the constructor has null
     * here.
     */
    public String getHostDeviceId() {
        return hostDeviceId;
    }
}
