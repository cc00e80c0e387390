package epic.mychart.android.library.api.enums

/**
 * How a check-in for an appointment ended: the server took the arrival, or it did not.
 */
enum class WPAPIAppointmentArrivalStatus {
    /**
     * FAILED stands for any arrival the server did not take, and it carries no reason.
     */
    ARRIVED,
    FAILED
}
