/*
 * Holds what is known of one Bluetooth health device. The address is kept as the inherited device
 * id, with Bluetooth Low Energy as its source. The object also holds the identifier read from the
 * device, the maker and model, the main and further specializations, and, once the device is
 * linked, the server's link id and an index. Field names map to JSON keys for Gson.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.MdcCode;
import epic.mychart.android.library.externalaccounts.shared.models.LinkedDevice;
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource;

/**
 * A Bluetooth health device; its unencrypted device id is its address.
 */
public class HealthDevice extends LinkedDevice {
    /**
     * Not final and not set by the constructor: it stays null until updateExternalLinkId stores
     * the server's link id.
     */
    @SerializedName("EncryptedId")
    private String encryptedId;

    /**
     * Holds the identifier read from the device (a serial number, a UDI or a system id), not a
     * Bluetooth service UUID.
     */
    @SerializedName("Uuid")
    private final String uuid;

    @SerializedName("ManufacturerName")
    private final String manufacturerName;

    @SerializedName("ModelNumber")
    private final String modelNumber;

    @SerializedName("Specialization")
    private final MdcCode specialization;

    /**
     * Holds the specializations after the first one, in the order they were advertised.
     */
    @SerializedName("SubSpecializations")
    private final List<MdcCode> subSpecializations;

    /**
     * Boxed, so it stays null until setIndex is called.
     */
    @SerializedName("Index")
    private Integer index;

    public HealthDevice(String address, String name, String uuid, String manufacturerName, String modelNumber,
                        MdcCode specialization, List<MdcCode> subSpecializations) {
        super(address, name, FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY);
        this.uuid = uuid;
        this.manufacturerName = manufacturerName;
        this.modelNumber = modelNumber;
        this.specialization = specialization;
        this.subSpecializations = subSpecializations;
    }

    public String getAddress() {
        return getDeviceId();
    }

    /**
     * Returns the same value as getAddress.
     */
    public String getMacAddress() {
        return getDeviceId();
    }

    public String getEncryptedId() {
        return encryptedId;
    }

    /**
     * @param externalLinkId the server's id of this device's link, which links and deep links name it by
     */
    public void updateExternalLinkId(String externalLinkId) {
        this.encryptedId = externalLinkId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public MdcCode getSpecialization() {
        return specialization;
    }

    public List<MdcCode> getSubSpecializations() {
        return subSpecializations;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
