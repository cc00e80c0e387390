/*
 * Builds Generic Health Sensor observations byte by byte and checks that HealthObservation parses
 * them and maps them to flowsheet readings for one linked organization. le, float and observation
 * lay out little-endian integers, 32-bit floats and the observation header. Each test passes the
 * bytes to fromBytes with a thermometer device, then calls toReadings with a map whose allowed
 * rows fix the unit for each row.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.Gson
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.MdcCode
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingUnit
import epic.mychart.android.library.externalaccounts.shared.models.AllowedRowInformation
import epic.mychart.android.library.externalaccounts.shared.models.LinkedOrganizationMap
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.trackmyhealth.enums.MetadataValues.LooseMetadataKey
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Date

/** Generic Health Sensor observations, laid out as a device sends them, parsed and mapped to flowsheet readings */
@RunWith(AndroidJUnit4::class)
class HealthObservationTest {
    private val device = HealthDevice("00:11:22:33:44:55", "Thermo", "uuid-1", "Maker", "T1", MdcCode.MDC_DEV_SPEC_PROFILE_TEMP, listOf())
    /**
     * The allowed rows choose the unit each reading is converted to. Row 32006 takes degrees
     * Fahrenheit, so the Celsius temperature below is converted.
     */
    private val map = LinkedOrganizationMap("org", "acct", "link", "https://host/", 90, listOf(
        AllowedRowInformation(32006, "DegreesFahrenheit"), AllowedRowInformation(32007, "MillimetersOfMercury"),
        AllowedRowInformation(32105, "MillimetersOfMercury")))

    // 2026-01-01T00:00:00Z, in ms since 2000-01-01T00:00:00Z
    private val takenMillis = 1767225600000L
    /**
     * The encoded time stamps count from the base named above, so the expected instant is shifted
     * before encoding.
     */
    private val sinceEpoch2000 = takenMillis - 946684800000L

    /**
     * Byte i holds value shifted right by 8·i, so le(0x1234, 4) gives 34 12 00 00. Bits beyond
     * count bytes are dropped.
     */
    private fun le(value: Long, count: Int) = ByteArray(count) { (value shr (8 * it)).toByte() }
    /**
     * Packs a 24-bit mantissa into the low three bytes and the exponent into the top byte, read as
     * mantissa × 10^exponent; float(371, -1) stands for 37.1.
     */
    private fun float(mantissa: Int, exponent: Int) = le((mantissa.toLong() and 0xFFFFFF) or ((exponent.toLong() and 0xFF) shl 24), 4)
    private fun observation(classType: Int, flags: Int, body: ByteArray): ByteArray {
        // The length field counts the whole observation: the 5 header bytes (class, 2-byte length,
        // 2-byte flags) plus the body.
        val total = 5 + body.size
        return byteArrayOf(classType.toByte()) + le(total.toLong(), 2) + le(flags.toLong(), 2) + body
    }

    // Body temperature 37.1 °C, UTC time stamp in milliseconds synced by NTP, observation id 7
    private val temperature = observation(0x00, 0x0013,
        le(0x00024B5C, 4) + byteArrayOf(0x0A) + le(sinceEpoch2000, 6) + byteArrayOf(0x01, 0x00) +
            le(7, 4) + le(0x000417A0, 4) + float(371, -1))

    @Test
    fun temperatureIsReadAndConvertedToTheRowUnit() {
        val observation = HealthObservation.fromBytes(temperature, device)!!
        assertEquals(Date(takenMillis), observation.getTimeStamp()!!.date)

        val reading = observation.toReadings(map).single()
        // 37.1 × 9/5 + 32 = 98.78, the Fahrenheit value that row 32006 asks for.
        assertEquals(98.78, reading.value as Double, 1e-9)
        assertEquals(FlowsheetReadingUnit.DegreesFahrenheit, reading.unit)
        assertEquals(32006, reading.typeCode)
        assertEquals(FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY, reading.source)
        assertEquals(Date(takenMillis), reading.date)
        assertEquals("NETWORK_TIME_PROTOCOL", reading.getLooseMetadata(LooseMetadataKey.TimeSyncSource))
        assertEquals("MDC_DEV_SPEC_PROFILE_TEMP", reading.getLooseMetadata(LooseMetadataKey.HealthDeviceSpecialization))

        // As the upload sends it
        val json = Gson().toJsonTree(reading).asJsonObject
        assertEquals("32006", json["DataType"].asString)
        assertEquals("DegreesFahrenheit", json["Unit"].asString)
        assertEquals("BluetoothLowEnergy", json["ExternalSource"].asString)
        assertEquals(98.78, json["Value"].asDouble, 1e-9)
        val strict = json["StrictMetadata"].asJsonArray.associate { it.asJsonObject["Key"].asString to it.asJsonObject["Value"].asString }
        // The observation id 7 from the bytes becomes the UUID entry; the device's id and name
        // fill the two source entries.
        assertEquals(mapOf("UUID" to "7", "SourceDeviceUUID" to "uuid-1", "SourceDeviceName" to "Thermo"), strict)
    }

    @Test
    fun bloodPressureCompoundWithLocalTimeGivesSystolicDiastolicAndCombinedReadings() {
        // Local time in seconds with a sent offset of +1 h (4 x 15 min), from the current timeline
        val timeStamp = byteArrayOf(0x30) + le(sinceEpoch2000 / 1000, 6) + byteArrayOf(0x00, 0x04)
        val component = { type: Long, mantissa: Int -> le(type, 4) + byteArrayOf(0x00) + le(0x00040F20, 4) + float(mantissa, 0) }
        // The count byte 2 announces two components. Each is a 4-byte type, one byte, a 4-byte
        // unit and a float; exponent 0 keeps the values at 120 and 80.
        val bytes = observation(0x04, 0x0003, le(0x00024A04, 4) + timeStamp + byteArrayOf(2) +
            component(0x00024A05, 120) + component(0x00024A06, 80))

        val readings = HealthObservation.fromBytes(bytes, device)!!.toReadings(map)

        // Two readings come from the components, and a third combines them as the string 120/80.
        assertEquals(listOf(32007, 32008, 32105), readings.map { it.typeCode })
        assertEquals(listOf(120.0, 80.0, "120/80"), readings.map { it.value })
        readings.forEach {
            assertEquals(FlowsheetReadingUnit.MillimetersOfMercury, it.unit)
            // The local time minus the sent offset, 4 × 15 min = 3,600,000 ms, gives the expected
            // instant.
            assertEquals(Date(takenMillis - 3_600_000), it.date)
            assertEquals("1", it.getLooseMetadata(LooseMetadataKey.FromCurrentTimeline))
        }
    }

    @Test
    fun fieldsTheAppDoesNotUseAreReadPast() {
        // A TLV entry with 3 value bytes, then a compound whose string component precedes the systolic one
        val tlv = byteArrayOf(1) + le(0x1234, 4) + le(3, 2) + byteArrayOf(9, 9, 9)
        val text = le(0x0002482A, 4) + byteArrayOf(0x02) + le(2, 2) + "ok".toByteArray()
        val systolic = le(0x00024A05, 4) + byteArrayOf(0x00) + le(0x00040F20, 4) + float(120, 0)
        val diastolic = le(0x00024A06, 4) + byteArrayOf(0x00) + le(0x00040F20, 4) + float(80, 0)
        // The TLV's 2-byte length 3 lets the parser skip its three value bytes. The count byte 3
        // then covers the string component, whose length 2 spans "ok", and the two pressure
        // components.
        val bytes = observation(0x04, 0x0201, le(0x00024A04, 4) + tlv + byteArrayOf(3) + text + systolic + diastolic)

        val readings = HealthObservation.fromBytes(bytes, device)!!.toReadings(map)

        // The string component yields no reading, so only the two pressures and their combination
        // come out.
        assertEquals(listOf(120.0, 80.0, "120/80"), readings.map { it.value })
    }
}
