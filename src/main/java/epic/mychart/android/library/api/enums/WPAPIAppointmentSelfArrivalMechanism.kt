package epic.mychart.android.library.api.enums

/**
 * How the patient's arrival at an appointment is detected: the phone's location, the clinic's Bluetooth beacons, or
 * the patient saying so.
 */
enum class WPAPIAppointmentSelfArrivalMechanism {
    GEOLOCATION,
    BLUETOOTH_BEACONS,
    /**
     * With this mechanism neither location nor beacons are used; the patient reports the arrival.
     */
    USER_INITIATED
}
