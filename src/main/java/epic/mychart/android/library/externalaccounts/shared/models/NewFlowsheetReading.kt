/*
 * Builds a flowsheet reading that has not been sent yet and shapes it for Gson. The companion
 * factories create a numeric or string subclass and copy onto it only the arguments that are not
 * null. The typed properties (source, type code, unit and date) are transient. Each of their
 * setters mirrors the value into a serialized string field, so the JSON carries only those
 * strings. Metadata from Health Connect records, devices and network settings goes into two string
 * maps, strict and loose, which are serialized through a list-to-map adapter.
 */
package epic.mychart.android.library.externalaccounts.shared.models

import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata

import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingUnit
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.trackmyhealth.enums.MetadataValues.DeviceType
import epic.mychart.android.library.trackmyhealth.enums.MetadataValues.LooseMetadataKey
import epic.mychart.android.library.trackmyhealth.enums.MetadataValues.NetworkType
import epic.mychart.android.library.trackmyhealth.enums.MetadataValues.RecordingMethod
import epic.mychart.android.library.trackmyhealth.enums.MetadataValues.StrictMetadataKey
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetHelper
import epic.mychart.android.library.utilities.DateUtil

import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.TimeZone
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Represents a reading that has yet to be submitted to MyChart
 */
abstract class NewFlowsheetReading {

    companion object {
        @JvmStatic
        fun createNumericReading(
            value: Number,
            source: FlowsheetReadingExternalSource = FlowsheetReadingExternalSource.UNKNOWN,
            typeCode: Int? = null,
            unit: FlowsheetReadingUnit? = null,
            timeTaken: Long? = null,
            shouldAggregate: Boolean = false,
            originalSource: String? = null,
            wifiOnly: Boolean? = null
        ): NewFlowsheetReading {
            // The value is handed to the subclass as a Double whatever its numeric type, so an Int
            // 72 arrives as 72.0.
            val newReading = NewNumericReading(value.toDouble())

            newReading.source = source
            // A null argument leaves the property at its default; for example, typeCode stays -1
            // and its serialized field stays empty.
            typeCode?.also { newReading.typeCode = it }
            unit?.also { newReading.unit = it }
            // The time goes through setTimeTaken, which always zeroes the seconds and, when
            // shouldAggregate is true, also moves the time to midnight of that day.
            timeTaken?.also { newReading.setTimeTaken(timeTaken, shouldAggregate) }
            originalSource?.also { newReading.setOriginalSource(it) }
            wifiOnly?.also { newReading.setWifiOnly(it) }

            return newReading
        }

        @JvmStatic
        fun createStringReading(
            value: String,
            source: FlowsheetReadingExternalSource = FlowsheetReadingExternalSource.UNKNOWN,
            typeCode: Int? = null,
            unit: FlowsheetReadingUnit? = null,
            date: Date? = null,
            originalSource: String? = null,
            wifiOnly: Boolean? = null
        ): NewFlowsheetReading {
            val newReading = NewStringReading(value)

            newReading.source = source
            typeCode?.also { newReading.typeCode = it }
            unit?.also { newReading.unit = it }
            // Unlike the numeric factory, the date is stored exactly as given, with no rounding of
            // seconds or hours.
            date?.also { newReading.date = it }
            originalSource?.also { newReading.setOriginalSource(it) }
            wifiOnly?.also { newReading.setWifiOnly(it) }

            return newReading
        }

        /**
         * A blood pressure reading of both pressures as one text, from their combined value (see
         * [FlowsheetHelper.combineBloodPressureValues]).
         */
        @JvmStatic
        fun createCombined(
            combinedValue: Double,
            source: FlowsheetReadingExternalSource,
            typeCode: Int,
            unit: FlowsheetReadingUnit?,
            date: Date?,
            originalSource: String?,
            wifiOnly: Boolean
        ): NewFlowsheetReading {
            // Worked example: a combinedValue of 120.08 gives a systolic of floor 120.0 and a
            // diastolic of (0.08 × 1000) rounded, which is 80.0. The rounding absorbs floating
            // error such as 79.99999.
            val systolic = floor(combinedValue)
            val diastolic = ((combinedValue - systolic) * 1000).roundToInt().toDouble()
            val value = FlowsheetHelper.getCombinedBloodPressureString(systolic, diastolic)
            // Every argument is passed on, so the blood pressure text gets the same null-skipping
            // copy as any string reading.
            return createStringReading(value, source, typeCode, unit, date, originalSource, wifiOnly)
        }
    }

    /**
     * Each subclass supplies the type of the value; the base class only manages the metadata
     * around it.
     */
    abstract var value: Any
    
    /**
     * Transient keeps Gson from writing the enum itself. The setter copies its string form into
     * sourceString, which is the field serialized as ExternalSource.
     */
    @Transient
    open var source = FlowsheetReadingExternalSource.UNKNOWN
        set(value) {
            field = value
            sourceString = value.string
        }

    /**
     * The default -1 is never copied into typeString, so DataType serializes as an empty string
     * until a type code is assigned.
     */
    @Transient
    var typeCode = -1
        set(value) {
            field = value
            typeString = value.toString()
        }

    /**
     * Assigning null also clears unitString, so the Unit field then carries null.
     */
    @Transient
    var unit: FlowsheetReadingUnit? = null
        set(value) {
            field = value
            unitString = value?.toString()
        }

    /**
     * The date is formatted with the server format at the moment it is assigned, so later changes
     * made to the same Date object are not reflected in dateString.
     */
    @Transient
    var date: Date? = null
        set(value) {
            field = value
            dateString = DateUtil.formatDate(null, value, DateUtil.DateFormatType.SERVER)
        }

    @Transient
    private var device: Device? = null

    /**
     * This starts true, but the loose metadata has no NetworkType entry until setWifiOnly is
     * called.
     */
    @Transient
    private var wifiOnly: Boolean = true

    // region Metadata
    @SerializedName("ExternalSource")
    private var sourceString = ""

    @SerializedName("InstantTaken")
    private var dateString = ""

    @SerializedName("DataType")
    private var typeString = ""

    @SerializedName("Unit")
    private var unitString: String? = null

    @SerializedName("IsEdited")
    private var isEdited = false

    @SerializedName("Line")
    private var line: String? = null

    /**
     * The map is held as a map in memory and written and read through the adapter named here. Its
     * keys are the string forms of StrictMetadataKey values.
     */
    @SerializedName("StrictMetadata")
    @JsonAdapter(GsonUtil.ListToMapAdapter::class)
    private var strictMetadata = HashMap<String, String?>()

    @SerializedName("LooseMetadata")
    @JsonAdapter(GsonUtil.ListToMapAdapter::class)
    private var looseMetadata = HashMap<String, String?>()

    /**
     * The zone id is captured from the default time zone when the reading is constructed, not when
     * its date is set.
     */
    @SerializedName("TimeZone")
    private var timeZoneId = TimeZone.getDefault().id

    /**
     * Example: with shouldAggregate true, 14:37:52 becomes 00:00:00 of the same day in the default
     * time zone; with it false, the time becomes 14:37:00. The date setter then formats the
     * result.
     */
    fun setTimeTaken(endTimeMillis: Long, shouldAggregate: Boolean) {
        val endCalendar = Calendar.getInstance().apply {
            timeInMillis = endTimeMillis
        }
        if (shouldAggregate) {
            endCalendar.set(Calendar.HOUR_OF_DAY, endCalendar.getActualMinimum(Calendar.HOUR_OF_DAY))
            endCalendar.set(Calendar.MINUTE, endCalendar.getActualMinimum(Calendar.MINUTE))
        }
        endCalendar.set(Calendar.SECOND, endCalendar.getActualMinimum(Calendar.SECOND))
        date = endCalendar.time
    }

    /**
     * Copies a Health Connect record's id, origin package, recording method and device into the
     * metadata maps. Each step writes nothing for a value it does not recognise or that is null.
     */
    fun applyMetadata(metadata: Metadata) {
        setUuid(metadata.id)
        setOriginalSource(metadata.dataOrigin.packageName)
        setRecordingMethod(metadata.recordingMethod)
        setDevice(metadata.device)
    }

    /**
     * A null device, or a null manufacturer or model, adds nothing and leaves any entries written
     * earlier in place.
     */
    fun setDevice(device: Device?) {
        this.device = device
        device?.manufacturer?.also {
            putLooseMetadata(LooseMetadataKey.SourceDeviceManufacturer, it)
        }
        device?.model?.also {
            putLooseMetadata(LooseMetadataKey.SourceDeviceModel, it)
        }
        // A device type with no case here produces no SourceDeviceType entry.
        val type = when (device?.type) {
            Device.TYPE_WATCH -> DeviceType.Watch
            Device.TYPE_PHONE -> DeviceType.Phone
            Device.TYPE_SCALE -> DeviceType.Scale
            Device.TYPE_RING -> DeviceType.Ring
            Device.TYPE_HEAD_MOUNTED -> DeviceType.HeadMounted
            Device.TYPE_FITNESS_BAND -> DeviceType.FitnessBand
            Device.TYPE_CHEST_STRAP -> DeviceType.ChestStrap
            // smart display device type
            8 -> DeviceType.SmartDisplay
            else -> null
        }
        type?.also { putLooseMetadata(LooseMetadataKey.SourceDeviceType, it.toString()) }
    }

    fun setUuid(id: String?) {
        id?.also { putStrictMetadata(StrictMetadataKey.UUID, it) }
    }

    fun setOriginalSource(source: String?) {
        source?.also { putLooseMetadata(LooseMetadataKey.OriginalSource, it) }
    }

    fun getOriginalSource() = getLooseMetadata(LooseMetadataKey.OriginalSource)

    fun setRecordingMethod(value: Int?) {
        // Manual entry is recorded as a strict flag rather than a loose value. Any other method,
        // or null, writes nothing.
        when (value) {
            Metadata.RECORDING_METHOD_ACTIVELY_RECORDED -> putLooseMetadata(LooseMetadataKey.RecordingMethod, RecordingMethod.ActivelyRecorded.toString())
            Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED -> putLooseMetadata(LooseMetadataKey.RecordingMethod, RecordingMethod.AutomaticallyRecorded.toString())
            Metadata.RECORDING_METHOD_MANUAL_ENTRY -> putStrictMetadata(StrictMetadataKey.ManuallyEntered, "true")
        }
    }

    fun putLooseMetadata(key: LooseMetadataKey, value: String) {
        looseMetadata[key.toString()] = value
    }

    fun putStrictMetadata(key: StrictMetadataKey, value: String) {
        strictMetadata[key.toString()] = value
    }

    fun getLooseMetadata(key: LooseMetadataKey) = looseMetadata[key.toString()]

    /**
     * Keys must be StrictMetadataKey and values must be String, or the cast throws
     * ClassCastException. Entries with keys that already exist are overwritten.
     */
    fun putAllStrictMetadata(metadata: HashMap<*, *>) {
        for (entry in metadata) {
            strictMetadata[(entry.key as StrictMetadataKey).toString()] = (entry.value as String)
        }
    }

    fun setWifiOnly(shouldBeWifiOnly: Boolean) {
        wifiOnly = shouldBeWifiOnly
        // Records the choice as a NetworkType loose entry; calling this again replaces the earlier
        // entry.
        this.putLooseMetadata(LooseMetadataKey.NetworkType, if (wifiOnly) { NetworkType.WiFiOnly } else { NetworkType.WiFiAndCellular }.toString())
    }
    // endregion
}
