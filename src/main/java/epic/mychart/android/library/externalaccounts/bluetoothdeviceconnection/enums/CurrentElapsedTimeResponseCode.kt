/*
 * Lists three response codes, each paired with its unsigned one-byte value.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums

enum class CurrentElapsedTimeResponseCode(val value: UByte) {
    TIME_SOURCE_QUALITY_TOO_LOW(0x80u),
    INCORRECT_TIME_FORMAT(0x81u),
    OUT_OF_RANGE(0xffu);

    companion object
}
