/*
 * Reads the horizontal position from an 8-byte status frame marked by bytes 3 and 4, treating
 * bytes 6 and 7 as a big-endian unsigned 16-bit value.
 */
package remote.status

import app.pivo.android.podsdk.model.HorizontalPosition
import kotlin.math.pow

/**
 * Parse bytes and get current horizontal position
 */
internal class PositionParser(private val bytes: ByteArray) {

    companion object {
        fun isValid(bytes: ByteArray): Boolean {
            return bytes.size == 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x22.toByte()
        }
    }

    fun parse(): HorizontalPosition? {
        if (!isValid(bytes)) {
            return null
        }

        val input = bytes.slice(6..7).toByteArray()
        var result = 0
        var index = input.size - 1
        while (index >= 0) {
            val number = Integer.parseInt(String.format("%02X", input[index]), 16)
            // Each byte is formatted as unsigned hex, so negative bytes count as 128 to 255.
            // Example: 0x01, 0x2C gives 1 × 256 + 44 = 300.
            result += number * 256.0.pow(input.size - 1 - index).toInt()
            index -= 1
        }

        return HorizontalPosition(result)
    }
}
