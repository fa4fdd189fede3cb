package app.codec.bytes

import kotlin.math.pow

object UnsignedIntReader {

    /**
     * Converts an integer to exactly 4 bytes (big-endian).
     */
    fun toBigEndianBytes(value: Int): ByteArray {
        // ushr then toByte keeps the 8 bits for each slot, so 384 gives [00, 00, 01, 80].
        return ByteArray(4) { i -> (value ushr (24 - i * 8)).toByte() }
    }

    /**
     * Convert Hex String to Byte Array
     */
    fun hexToBytes(hex: String): ByteArray {
        val len = hex.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            // Each pair of hex characters fills one byte, so an odd-length string throws at hex[i
            // + 1].
            data[i / 2] = ((Character.digit(hex[i], 16) shl 4)
                    + Character.digit(hex[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    /**
     * Convert Int to uppercase Hex String, zero-padded to at least 4 chars
     */
    fun toHex16(value: Int): String {
        return String.format("%04x", value).uppercase()
    }

    /**
     * Returns the value as a Byte if it lies in 0..60, else null
     */
    fun toByteOrNull(value: Int): Byte? {
        return when (value) {
            in 0x00..0x3C -> value.toByte()
            else -> null
        }
    }

    /**
     * Convert Int to 2-byte ByteArray
     * Example 111 → 0x006F → [0x00, 0x6F]
     */
    fun uint16ToBytes(value: Int): ByteArray? {
        return when (value) {
            in 0x0000..0xFFFF -> hexToBytes(toHex16(value))
            else -> null
        }
    }

    /**
     * Convert big-endian Byte Array (unsigned bytes) to Integer
     */
    fun bytesToInt(bytes: ByteArray): Int {
        var result = 0
        for (i in bytes.size - 1 downTo 0) {
            // %02X prints a byte as its unsigned value, so 0x80 gives 128, not -128.
            val byteVal = String.format("%02X", bytes[i]).toInt(16)
            // Weights count from the last byte, so [01, 80] gives 1×256 + 128 = 384.
            result += byteVal * 256.0.pow((bytes.size - 1 - i)).toInt()
        }
        return result
    }
}
