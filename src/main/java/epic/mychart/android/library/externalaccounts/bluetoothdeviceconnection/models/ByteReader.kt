package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import java.math.BigDecimal

/**
 * Reads little-endian GATT values from [bytes], advancing [position] past each value read.
 */
class ByteReader(val bytes: ByteArray) {
    var position = 0

    /**
     * Past the end of bytes this throws ArrayIndexOutOfBoundsException.
     */
    fun readByte(): Byte = bytes[position++]

    fun readUByte(): UByte = readByte().toUByte()

    fun readShort(): Short = readRawByte(2).toShort()

    fun readUnsignedId(): UInt = readRawByte(4).toUInt()

    /** Unsigned little-endian value of the next [byteCount] bytes */
    fun readRawByte(byteCount: Int): Long {
        // Example: bytes 0x34 0x12 give 0x1234; each byte is masked so a negative Byte adds no
        // sign bits.
        var value = 0L
        for (i in 0 until byteCount) {
            value = value or ((readByte().toLong() and 0xFF) shl (8 * i))
        }
        return value
    }

    /** IEEE 11073 32-bit FLOAT: signed 24-bit mantissa, then signed 8-bit base-10 exponent */
    fun readFloat(): Double {
        val raw = readRawByte(4).toInt()
        // Shifting up then arithmetically down sign-extends the 24 bits: 0xFFFFFF gives -1.
        val mantissa = (raw shl 8) shr 8
        return when (mantissa) {
            // Example of the else branch: 0xFF00016D is 365 × 10^-1 = 36.5.
            0x7FFFFF, -0x800000, -0x7FFFFF -> Double.NaN
            0x7FFFFE -> Double.POSITIVE_INFINITY
            -0x7FFFFE -> Double.NEGATIVE_INFINITY
            else -> BigDecimal.valueOf(mantissa.toLong(), -(raw shr 24)).toDouble()
        }
    }

    companion object {
        /** A reader of unsigned bytes, as advertisement data comes */
        operator fun invoke(bytes: UByteArray) = ByteReader(bytes.toByteArray())
    }
}
