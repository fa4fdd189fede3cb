/*
 * Reads a 9-byte notification with matching module and type bytes into a GoToVerticalPosition:
 * bytes 6..7 form an unsigned big-endian position and byte 8 is passed through unchanged; other
 * packets give null.
 */
package app.pivo.android.ble.packet

import app.pivo.android.podsdk.model.GoToVerticalPosition
import kotlin.math.pow

internal class GoToVerticalPositionParser(private val bytes: ByteArray) {

    companion object {
        private const val LENGTH = 9
        private const val INDEX_MODULE = 3
        private const val INDEX_TYPE = 4
        private const val MODULE = 0x4D.toByte()
        private const val INFO_TYPE = 0x33.toByte()
        private const val INDEX_INFO_1 = 6
        private const val INDEX_INFO_2 = 7

    }

    fun parse() : GoToVerticalPosition? {
        if (bytes.size == LENGTH && bytes[INDEX_MODULE] == MODULE &&
                bytes[INDEX_TYPE] == INFO_TYPE ) {
            val info = bytes.copyOfRange(INDEX_INFO_1, INDEX_INFO_2 + 1)
            var verticalPosition = 0
            // big-endian unsigned value of the info bytes
            for (i in info.size - 1 downTo 0) {
                // Byte 0xFF formats as "FF" and parses as 255, so info 0x00, 0xFF gives a position
                // of 255 rather than a negative number.
                val value = String.format("%02X", info[i]).toInt(16)
                verticalPosition += 256.0.pow(info.size - 1 - i).toInt() * value
            }
            return GoToVerticalPosition(verticalPosition, bytes[8])
        }
        return null
    }
}
