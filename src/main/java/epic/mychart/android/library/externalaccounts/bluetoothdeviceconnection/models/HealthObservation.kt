/*
 * Parses a binary Bluetooth health observation into an object and turns it into flowsheet
 * readings. fromBytes wraps the raw bytes in a ByteReader and passes it to parse. parse reads the
 * class type, a length and a field-presence mask, then each optional header field in a fixed
 * order, then a body chosen by class type; bundles call parse again for each member and fill a
 * member's unset fields from the bundle. All helpers share one reader whose position moves forward
 * with each read, so the read order must match the byte layout. toReadings later maps the parsed
 * values to readings, and addMetadata stamps each reading with source, date and device details.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import android.util.Log
import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.HealthObservationClassType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.HealthObservationComponentValueType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.bitflags.MeasurementStatusFlag
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.bitflags.ObservationFieldFlag
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.HealthObservationEvent
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.HealthObservationInfo
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.HealthObservationType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.HealthObservationUnit
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.dropFirst
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.isBitSet
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.interfaces.HealthObservationComponent
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingUnit
import epic.mychart.android.library.externalaccounts.shared.models.LinkedOrganizationMap
import epic.mychart.android.library.externalaccounts.shared.models.NewFlowsheetReading
import epic.mychart.android.library.externalaccounts.shared.supportclasses.HealthReadingMapper
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.trackmyhealth.enums.MetadataValues.LooseMetadataKey
import epic.mychart.android.library.trackmyhealth.enums.MetadataValues.StrictMetadataKey
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetHelper
import epic.mychart.android.library.utilities.UnitConverter

/**
 * Encapsulation of a Bluetooth device observation. This class contains parsing functionality for the binary format,
 * as well as conversion to Flowsheet readings
 */
open class HealthObservation (
    private val classType: HealthObservationClassType,
    private var type: HealthObservationType? = null,
    private var timeStamp: HealthObservationTimeStamp? = null,
    private var measurementDuration: Double? = null,
    private var manuallyEntered: Boolean? = null,
    private var hasOtherStatus: Boolean = false,
    private var observationId: Int? = null,
    private var patientId: Int? = null,
    private var numericValue: Double? = null,
    private var stringValue: String? = null,
    private var unit: HealthObservationUnit? = null,
    private var components: MutableList<HealthObservationComponent> = mutableListOf(),
    private var device: HealthDevice? = null,
    private var supplementalInfo: MutableList<HealthObservationInfo> = mutableListOf(),
    private var derivedFromObservationIds: MutableList<Int> = mutableListOf(),
    private var isMemberOfObservationIds: MutableList<Int> = mutableListOf()
) {
    /**
     * Holds no state of its own; every helper reads from the ByteReader it is given, so one reader
     * threads through a whole parse, including nested bundle members.
     */
    companion object Parser {
        /** Entry point for parsing raw Bluetooth data */
        fun fromBytes(bytes: ByteArray, device: HealthDevice): HealthObservation? {
            // The device is attached only to the top-level observation; bundle members are parsed
            // without one and take the bundle's device through inheritDefaults.
            return parse(ByteReader(bytes), device)
        }

        /**
         * Returns null when the class type, declared length, observation type, timestamp or
         * numeric body is rejected, or when the class type has no body parser. When a bundle
         * member fails, only that member is dropped and the bundle still returns.
         */
        private fun parse(bytes: ByteReader, device: HealthDevice? = null): HealthObservation? {
            // Read first because it decides which object is built and how the body after the
            // header is read.
            val classType = HealthObservationClassType.parse(bytes) ?: return null

            // Create either a base class or a bundle
            val observation = when (classType) {
                // The bundle is a subclass so it can hold members; the cast in the body step
                // relies on this choice being made here.
                HealthObservationClassType.BUNDLE -> HealthObservationBundle()
                else -> HealthObservation(classType)
            }
            observation.setDevice(device)

            // Reject data whose declared length exceeds the available bytes
            if (bytes.readShort().toUShort().toInt() > bytes.bytes.size) return null

            // Like the length before it, the mask is widened through UShort so a set top bit gives
            // a positive value. The if blocks below follow the wire order, and a field consumes
            // bytes only when its flag is set.
            val presentObservationFieldFlags: UShort = bytes.readShort().toUShort()

            if (ObservationFieldFlag.OBSERVATION_TYPE.isPresent(presentObservationFieldFlags)) {
                // An unknown observation type stops the whole parse instead of reading the
                // remaining fields.
                observation.setType(HealthObservationType.parse(bytes) ?: return null)
            }

            if (ObservationFieldFlag.TIME_STAMP.isPresent(presentObservationFieldFlags)) {
                // Only IllegalArgumentException is caught; it is logged and turned into a null
                // result, the same outcome as the other rejected fields.
                try {
                    observation.setTimeStamp(HealthObservationTimeStamp.parse(bytes))
                } catch (e: IllegalArgumentException) {
                    Log.e("MyChartError", e.message ?: "Error parsing health observation timestamp")
                    return null
                }
            }

            if (ObservationFieldFlag.MEASUREMENT_DURATION.isPresent(presentObservationFieldFlags)) {
                // Stored as a Double widened from the wire float, with no unit conversion.
                observation.setMeasurementDuration(bytes.readFloat().toDouble())
            }

            if (ObservationFieldFlag.MEASUREMENT_STATUS.isPresent(presentObservationFieldFlags)) {
                // Each status flag is tested on its own, so several can be set at once.
                // MANUALLY_ENTERED sets its own field and any other set flag only sets
                // hasOtherStatus. When MANUALLY_ENTERED is absent, manuallyEntered stays null
                // rather than false, which lets a bundle member inherit the bundle's value.
                val statusFlags: UShort = bytes.readShort().toUShort()
                for (statusFlag in MeasurementStatusFlag.entries) {
                    if (statusFlag.isPresent(statusFlags)) {
                        when (statusFlag) {
                            MeasurementStatusFlag.MANUALLY_ENTERED -> observation.setManuallyEntered(true)
                            else -> observation.setHasOtherStatus(true)
                        }
                    }
                }
            }

            if (ObservationFieldFlag.OBSERVATION_ID.isPresent(presentObservationFieldFlags)) {
                // Kept as Int; toReadings later writes it into strict metadata under the UUID key.
                observation.setObservationId(bytes.readUnsignedId().toInt())
            }

            if (ObservationFieldFlag.PATIENT_ID.isPresent(presentObservationFieldFlags)) {
                // A single unsigned byte, so the patient id is always in 0..255.
                observation.setPatientId(bytes.readByte().toUByte().toInt())
            }

            if (ObservationFieldFlag.SUPPLEMENTAL_INFO.isPresent(presentObservationFieldFlags)) {
                // One count byte, then that many info entries. Entries whose parse returns null
                // are skipped, but the loop still runs count times, so the count is of entries
                // read, not of entries kept.
                val numInfoValue = bytes.readByte().toUByte().toInt()
                for (i in 0 until numInfoValue) {
                    HealthObservationInfo.parse(bytes)?.let { info -> observation.getSupplementalInfo().add(info) }
                }
            }

            if (ObservationFieldFlag.DERIVED_FROM.isPresent(presentObservationFieldFlags)) {
                // One count byte (0..255), then that many ids. These lists are filled here but
                // toReadings does not read them.
                val numOfDerivedIdValues = bytes.readByte().toUByte().toInt()
                for (i in 0 until numOfDerivedIdValues) {
                    observation.getDerivedFromIds().add(bytes.readUnsignedId().toInt())
                }
            }

            if (ObservationFieldFlag.IS_MEMBER_OF.isPresent(presentObservationFieldFlags)) {
                val numIsMemberValues = bytes.readByte().toUByte().toInt()
                for (i in 0 until numIsMemberValues) {
                    observation.getIsMemberOfIds().add(bytes.readUnsignedId().toInt())
                }
            }

            if (ObservationFieldFlag.TLV.isPresent(presentObservationFieldFlags)) {
                // The count is the number of TLV entries. Each entry is an id, a two-byte length
                // and a value; the first value byte is read for logging, and the position then
                // skips the remaining len - 1 bytes. For example, len 5 reads one byte and skips
                // 4.
                val tlvLength = bytes.readByte().toUByte().toInt()

                // Log all unsupported TLV data
                for (i in 0 until tlvLength) {
                    val tag: UInt = bytes.readUnsignedId()
                    val len: UShort = bytes.readShort().toUShort()
                    val value: UByte = bytes.readByte().toUByte()
                    Log.i("MyChart", "TLV fields not supported (${tag}, ${len}, ${value})")
                    bytes.position += len.toInt() - 1
                }
            }

            // Parse remaining data based on class type
            when (classType) {
                HealthObservationClassType.BUNDLE -> {
                    // For a BUNDLE the object was created as HealthObservationBundle above, so the
                    // cast succeeds; the null branch only satisfies the type system.
                    val bundle: HealthObservationBundle = observation as? HealthObservationBundle ?: return null
                    // The number of member observations. Each is parsed recursively from the same
                    // reader, so members must follow one another directly in the bytes.
                    val countBytes: Int = bytes.readByte().toUByte().toInt()

                    // Members inherit unset values from the bundle
                    for (i in 0 until countBytes) {
                        parse(bytes)?.let { member ->
                            member.inheritDefaults(bundle)
                            // Defaults are inherited before the member is added; the bundle's own
                            // fields stay unchanged.
                            bundle.getMembers().add(member)
                        }
                    }
                }

                HealthObservationClassType.NUMERIC -> {
                    // The unit code comes before the float value; an unrecognised unit rejects the
                    // whole observation.
                    val (numeric, unit) = parseNumeric(bytes) ?: return null

                    observation.setNumericValue(numeric)
                    observation.setUnit(unit)
                }

                HealthObservationClassType.COMPOUND -> {
                    // The number of components. Components that come back null, whether
                    // unsupported kinds or errors, are skipped with continue so the later ones are
                    // still read.
                    val countBytes: Int = bytes.readByte().toUByte().toInt()
                    for (i in 0 until countBytes) {
                        val component: HealthObservationComponent = parseComponent(bytes) ?: continue
                        observation.getComponents().add(component)
                    }
                }

                else -> {
                    // Any class type other than bundle, numeric and compound is logged and
                    // rejected at parse time.
                    Log.e("MyChartError", "Unsupported observation class type: $classType")
                    return null
                }
            }
            return observation
        }

        private fun parseEvents(bytes: ByteReader): List<HealthObservationEvent> {
            // One count byte, then that many events; events whose parse returns null are left out
            // of the list.
            val count = bytes.readByte().toUByte().toInt()
            val events = mutableListOf<HealthObservationEvent>()
            for (i in 0 until count) {
                HealthObservationEvent.parse(bytes)?.let { events.add(it) }
            }
            return events
        }

        /**
         * Reads a count byte and then three byte arrays of that length only to move the reader
         * past them; the values are discarded. For example, a count of 2 consumes 1 + 3 × 2 = 7
         * bytes.
         */
        private fun skipArrays(bytes: ByteReader) {
            val arrSize = bytes.readByte().toUByte().toInt()
            val dtypeArr: UByteArray = UByteArray(arrSize) { bytes.readByte().toUByte() }
            val sizeArr: UByteArray = UByteArray(arrSize) { bytes.readByte().toUByte() }
            val countArr: UByteArray = UByteArray(arrSize) { bytes.readByte().toUByte() }
        }

        /**
         * Reads the unit code, then a float. When the unit is not recognised it returns null and
         * the float is not read.
         */
        private fun parseNumeric(bytes: ByteReader): Pair<Double, HealthObservationUnit>? {
            return HealthObservationUnit.parse(bytes)?.let { unit ->
                val numeric: Double = bytes.readFloat().toDouble()
                Pair(numeric, unit)
            } ?: return null // Error
        }

        private fun parseComponent(bytes: ByteReader): HealthObservationComponent? {
            // The component layout is type, then value type, then value. Only NUMERIC and STRING
            // yield a component; every other value type is read past, logged, and falls to the
            // final null return, so the caller skips it.
            val type: HealthObservationType = HealthObservationType.parse(bytes) ?: return null

            when (HealthObservationComponentValueType.parse(bytes) ?: return null) {
                HealthObservationComponentValueType.NUMERIC -> {
                    val (numeric, unit) = parseNumeric(bytes) ?: return null
                    return HealthObservationNumericComponent(type, numeric, unit)
                }
                HealthObservationComponentValueType.STRING -> {
                    val str: String = parseString(bytes) ?: return null
                    return HealthObservationStringComponent(type, str)
                }
                HealthObservationComponentValueType.SIMPLE_DISCRETE -> {
                    // The event is read only to advance the reader and appears in the log.
                    val event: HealthObservationEvent? = HealthObservationEvent.parse(bytes)
                    Log.i("MyChart", "Simple discrete component type not supported ($event)")
                }
                HealthObservationComponentValueType.SAMPLE_ARRAY -> {
                    // A null sample array ends the component at once; otherwise the samples are
                    // logged by count and dropped.
                    val sampleArray: SampleArray? = parseSampleArray(bytes)
                    if (sampleArray == null) return null
                    Log.i("MyChart", "Sample array component type not supported (size: ${sampleArray.samples.size}")
                }
                HealthObservationComponentValueType.COMPOUND_DISCRETE_EVENT -> {
                    val eventArray: List<HealthObservationEvent> = parseEvents(bytes)
                    Log.i("MyChart", "Compound discrete component type not supported (size: ${eventArray.size})")
                }
                HealthObservationComponentValueType.COMPOUND_STATE_OR_EVENT -> {
                    // The arrays are not used, but have to be read past so that following components parse correctly
                    skipArrays(bytes)
                    Log.i("MyChart", "Compound state/event component type not supported")
                }
            }
            return null // Error
        }

        private fun parseSampleArray(bytes: ByteReader): SampleArray? {
            // The layout is unit, then scale, lower bound and sample period as floats, then two
            // single bytes, then a sample count. Each raw sample of numBytesInSample bytes maps to
            // raw × scale + lowerBound; for example, raw 100 with scale 0.5 and lower bound 10
            // gives 60.0.
            return HealthObservationUnit.parse(bytes)?.let { unit ->

                // Parse scale and offset applied to each raw sample
                val scale: Double = bytes.readFloat().toDouble()
                val lowerBound: Double = bytes.readFloat().toDouble()
                val samplePeriod: Double = bytes.readFloat().toDouble()
                val lengthSamplePeriod: Int = bytes.readByte().toUByte().toInt()
                val numBytesInSample: Int = bytes.readByte().toUByte().toInt()

                // Each raw sample is converted to a Double, then scaled and offset
                val numSamples: Int = bytes.readUnsignedId().toInt()
                val remainingBytes: Long = (bytes.bytes.size - bytes.position).toLong()
                // The product is taken in Long so a large count cannot overflow. numSamples < 0
                // catches UInt counts above Int.MAX_VALUE, which turn negative after toInt, and
                // maxOf(…, 1) treats zero-width samples as one byte for this check. For example,
                // 10 samples of 2 bytes need at least 20 remaining bytes.
                if (numSamples < 0 || numSamples.toLong() * maxOf(numBytesInSample, 1) > remainingBytes) {
                    return@let null
                }
                val samples: List<Double> = List(numSamples) {
                    val unsignedValue = bytes.readRawByte(numBytesInSample)
                    unsignedValue.toDouble() * scale + lowerBound
                }

                // lengthSamplePeriod is stored as samplesPerPeriod; the object is built only so
                // its size can be logged.
                SampleArray(
                    samples = samples,
                    unit = unit,
                    samplePeriod = samplePeriod,
                    samplesPerPeriod = lengthSamplePeriod
                )
            }
        }

        private fun parseString(bytes: ByteReader): String? {
            // A two-byte unsigned length, then that many bytes decoded as UTF-8 from the current
            // position; the position moves past them after decoding.
            val count = bytes.readShort().toUShort().toInt()
            return String(bytes.bytes, bytes.position, count, Charsets.UTF_8).also { bytes.position += count }
        }
    }

    /** Sets inheritable values from the parent if they are not already set */
    private fun inheritDefaults(parent: HealthObservationBundle) {
        // Each nullable field keeps its own value and falls back to the parent's only when null.
        // For example, a member with no timestamp in a bundle with one gets the bundle's
        // timestamp. The device is always replaced with the bundle's. observationId, numericValue,
        // stringValue, hasOtherStatus and the id lists are never inherited.
        type = type ?: parent.getType()
        timeStamp = timeStamp ?: parent.getTimeStamp()
        measurementDuration = measurementDuration ?: parent.getMeasurementDuration()
        manuallyEntered = manuallyEntered ?: parent.getManuallyEntered()
        patientId = patientId ?: parent.getPatientId()
        unit = unit ?: parent.getUnit()
        device = parent.getDevice()
        // All or nothing: a member with any supplemental info of its own gets none of the
        // bundle's.
        if (supplementalInfo.isEmpty()) {
            supplementalInfo.addAll(parent.getSupplementalInfo())
        }
    }

    /** Converts the observation into one or more [NewFlowsheetReading], validating them against available flowsheet rows */
    internal open fun toReadings(map: LinkedOrganizationMap): List<NewFlowsheetReading> {
        // Every reading needs the type's dataType, so an observation without a type yields an
        // empty list.
        val dataType: Int = getType()?.dataType ?: return listOf()

        // A missing timestamp falls back to generateFrom() called with no arguments, so readings
        // always carry a date.
        val timeStamp: HealthObservationTimeStamp = getTimeStamp() ?: HealthObservationTimeStamp.generateFrom()

        val readings = mutableListOf<NewFlowsheetReading>()
        when (classType) {
            HealthObservationClassType.NUMERIC -> {
                // Validate flowsheet data type
                map.getRows().firstOrNull { row -> row.getRowType() == dataType } ?: return listOf()
                val numeric: Double = numericValue ?: return listOf()

                // Create the flowsheet reading, converting to the unit required by the flowsheet row if there is one
                var readingUnit: FlowsheetReadingUnit? = null
                var convertedReading: Double = numeric
                // Without an observation unit, the value passes through unchanged and the reading
                // unit stays null. With one, resolveUnit looks for the unit the row requires: if
                // one is found the value is converted to it, otherwise the observation unit's own
                // readingUnit is used and the value is left unchanged.
                getUnit()?.let { healthUnit ->
                    val requiredUnit = HealthReadingMapper.resolveUnit(
                        dataType,
                        map.findRowValue(dataType),
                        FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY
                    )
                    if (requiredUnit != null) {
                        convertedReading = UnitConverter.convert(numeric, healthUnit, requiredUnit)
                        readingUnit = requiredUnit
                    } else {
                        readingUnit = healthUnit.readingUnit
                    }
                }

                val flowsheetReading = NewFlowsheetReading.createNumericReading(
                    value = convertedReading,
                    unit = readingUnit
                )
                flowsheetReading.addMetadata(dataType, timeStamp)
                readings.add(flowsheetReading)
            }

            HealthObservationClassType.STRING -> {
                // A STRING observation without a string value yields an empty list. Unlike the
                // numeric branch, no row check is made here.
                val str: String = stringValue ?: return listOf()

                val flowsheetReading = NewFlowsheetReading.createStringReading(str)
                flowsheetReading.addMetadata(dataType, timeStamp)
                readings.add(flowsheetReading)
            }

            HealthObservationClassType.COMPOUND -> {
                when (dataType) {
                    // Blood pressure, built from the systolic (32007) and diastolic (32008) components
                    32105 -> {
                        // Get the systolic and diastolic components or stop
                        val systolicComponent: HealthObservationComponent =
                            getComponents().firstOrNull { it.getType().dataType == 32007 } ?: return readings
                        // Both components must be present and hold numeric values. At this point
                        // readings is still empty, so each early return gives an empty list.
                        val diastolicComponent: HealthObservationComponent =
                            getComponents().firstOrNull { it.getType().dataType == 32008 } ?: return readings

                        val systolicNumeric: Double = systolicComponent.getNumericValue() ?: return readings
                        val diastolicNumeric: Double = diastolicComponent.getNumericValue() ?: return readings

                        // If systolic chart row available, make a systolic and a diastolic reading
                        val hasSystolicReading: Boolean = map.getRows().any { row ->
                            row.getRowType() == 32007
                        }
                        // A systolic row alone decides whether both the systolic and diastolic
                        // readings are made; no diastolic row is looked up. Each reading uses its
                        // component's own unit with no conversion, unlike the numeric branch.
                        if (hasSystolicReading) {
                            val systolicFlowsheetReading = NewFlowsheetReading.createNumericReading(
                                value = systolicNumeric,
                                unit = systolicComponent.getUnit()?.readingUnit
                            )
                            systolicFlowsheetReading.addMetadata(32007, timeStamp)
                            readings.add(systolicFlowsheetReading)

                            val diastolicFlowsheetReading = NewFlowsheetReading.createNumericReading(
                                value = diastolicNumeric,
                                unit = diastolicComponent.getUnit()?.readingUnit
                            )
                            diastolicFlowsheetReading.addMetadata(32008, timeStamp)
                            readings.add(diastolicFlowsheetReading)
                        }

                        // Create the combined systolic/diastolic reading
                        val hasBloodPressureReading: Boolean = map.getRows().any { row ->
                            row.getRowType() == 32105
                        }
                        // This check is independent of the one above. A map with both rows gets
                        // three readings, one with only the combined row gets one, and one with
                        // neither gets none.
                        if (hasBloodPressureReading) {
                            val stringReadingValue: String = FlowsheetHelper.getCombinedBloodPressureString(systolicNumeric, diastolicNumeric)

                            // The combined reading is in mmHg
                            val firFlowsheetReading = NewFlowsheetReading.createStringReading(
                                value = stringReadingValue,
                                unit = FlowsheetReadingUnit.MillimetersOfMercury
                            )
                            firFlowsheetReading.addMetadata(32105, timeStamp)
                            readings.add(firFlowsheetReading)
                        }
                    }
                    else -> {
                        // Any other compound data type produces no readings.
                        Log.e("MyChartError", "Unsupported compound type: ${getType()}")
                        return listOf()
                    }
                }
            }

            else -> {
                // Falls through to return readings, which is still empty here.
                Log.e("MyChartError", "Unsupported observation class type: $classType")
            }
        }

        return readings
    }

    /**
     * Runs in the observation's scope, so device, supplemental info, id and manual flag come from
     * this observation; for a bundle member these are its own or inherited values. The type code,
     * source and date are set first, then the metadata is added.
     */
    private fun NewFlowsheetReading.addMetadata(dataType: Int, timeStamp: HealthObservationTimeStamp) {
        // Label all readings as having come from BLE
        typeCode = dataType
        source = FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY
        date = timeStamp.date
        putLooseMetadata(LooseMetadataKey.TimeSyncSource, timeStamp.timeSyncSource.name)
        // The boolean is stored as the text "1" or "0".
        putLooseMetadata(LooseMetadataKey.FromCurrentTimeline, if (timeStamp.fromCurrentTimeLine) "1" else "0")

        // Each device field is written only when the device and that field are non-null.
        getDevice()?.getSpecialization()?.let { specialization ->
            putLooseMetadata(LooseMetadataKey.HealthDeviceSpecialization, specialization.toString())
        }

        // Sub-specializations are joined with a comma and space; two entries A and B become "A,
        // B".
        getDevice()?.getSubSpecializations()?.let { subSpecializations ->
            putLooseMetadata(
                LooseMetadataKey.HealthDeviceSubSpecializations,
                subSpecializations.joinToString(separator = ", ")
            )
        }

        // Add supplemental info to strict metadata
        getSupplementalInfo().forEach { info ->
            putStrictMetadata(info.metadataKey, info.metadataValue)
        }

        // Add device information
        getDevice()?.getUuid()?.let { uuid ->
            putStrictMetadata(StrictMetadataKey.SourceDeviceUUID, uuid)
        }
        StringUtils.nullIfEmpty(getDevice()?.getName())?.let { name ->
            putStrictMetadata(StrictMetadataKey.SourceDeviceName, name)
        }

        // Observation's UUID
        observationId?.let { id ->
            putStrictMetadata(StrictMetadataKey.UUID, id.toString())
        }

        // Written only when a status flag set it or it was inherited from a bundle; a null value
        // adds no entry.
        getManuallyEntered()?.let { manuallyEntered ->
            putStrictMetadata(StrictMetadataKey.ManuallyEntered, manuallyEntered.toString())
        }
    }

    /**
     * Built only by parseSampleArray, whose result parseComponent logs and discards.
     */
    private data class SampleArray (
        val samples: List<Double>,
        val unit: HealthObservationUnit,
        val samplePeriod: Double,
        val samplesPerPeriod: Int
    )

    fun getType(): HealthObservationType? {
        return type
    }

    fun getUnit(): HealthObservationUnit? {
        return unit
    }

    fun getDevice(): HealthDevice? {
        return device
    }

    fun getTimeStamp(): HealthObservationTimeStamp? {
        return timeStamp
    }

    fun getManuallyEntered(): Boolean? {
        return manuallyEntered
    }

    fun getMeasurementDuration(): Double? {
        return measurementDuration
    }

    fun getPatientId(): Int? {
        return patientId
    }

    /**
     * Returns the live list itself, and parse adds components to it directly; the other list
     * getters below work the same way.
     */
    fun getComponents(): MutableList<HealthObservationComponent> {
        return components
    }

    fun getSupplementalInfo(): MutableList<HealthObservationInfo> {
        return supplementalInfo
    }

    fun getDerivedFromIds(): MutableList<Int> {
        return derivedFromObservationIds
    }

    fun getIsMemberOfIds(): MutableList<Int> {
        return isMemberOfObservationIds
    }

    fun getClassType(): HealthObservationClassType {
        return classType
    }

    fun setType(type: HealthObservationType?) {
        this.type = type
    }

    fun setUnit(unit: HealthObservationUnit?) {
        this.unit = unit
    }

    fun setDevice(device: HealthDevice?) {
        this.device = device
    }

    fun setTimeStamp(timeStamp: HealthObservationTimeStamp?) {
        this.timeStamp = timeStamp
    }

    fun setManuallyEntered(manuallyEntered: Boolean?) {
        this.manuallyEntered = manuallyEntered
    }

    fun setMeasurementDuration(measurementDuration: Double?) {
        this.measurementDuration = measurementDuration
    }

    fun setObservationId(observationId: Int?) {
        this.observationId = observationId
    }

    fun setHasOtherStatus(hasOtherStatus: Boolean) {
        this.hasOtherStatus = hasOtherStatus
    }

    fun setNumericValue(numericValue: Double?) {
        this.numericValue = numericValue
    }

    fun setPatientId(patientId: Int?) {
        this.patientId = patientId
    }

    /**
     * Represents a segment of a [HealthObservation]. The header flags and index are parsed from the first byte,
     * which is then removed from [bytes].
     */
    data class Segment(
        var bytes: UByteArray
    ) {
        val isCompressed: Boolean
        val isEncrypted: Boolean
        val index: Int

        init {
            // The array must hold at least the header byte; an empty array fails here. Afterwards
            // bytes is reassigned to the payload without the header.
            val headerBits = bytes[0]
            bytes = bytes.dropFirst()

            // Bit 0 marks compression and bit 1 marks encryption, with bits numbered as isBitSet
            // numbers them.
            isCompressed = headerBits.toByte().isBitSet(0)
            isEncrypted = headerBits.toByte().isBitSet(1)

            // The upper six bits of the unsigned header give the index, in 0..63; for example,
            // header 13 (binary 1101) gives index 3.
            index = headerBits.toInt() shr 2
        }
    }
}
