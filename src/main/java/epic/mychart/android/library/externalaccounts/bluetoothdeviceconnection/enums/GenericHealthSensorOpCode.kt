package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums

/** Op codes written to the Generic Health Sensor Control Point */
enum class GenericHealthSensorOpCode(val value: UByte) {
    /**
     * Values are unsigned bytes, compared as UByte and not as signed Byte.
     */
    START_SENDING_LIVE_OBSERVATIONS(0x01u),
    STOP_SENDING_LIVE_OBSERVATIONS(0x02u)
}
