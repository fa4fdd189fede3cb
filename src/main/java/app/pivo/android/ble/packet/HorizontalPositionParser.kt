/*
 * Decodes an 8-byte notification whose module and type bytes match into a HorizontalPosition,
 * reading bytes 6..7 as an unsigned big-endian number; anything else yields null.
 */
package app.pivo.android.ble.packet

import app.pivo.android.podsdk.model.HorizontalPosition
import kotlin.math.pow

internal class HorizontalPositionParser(private val bytes: ByteArray) {

    companion object {
        private const val LENGTH = 8
        private const val INDEX_MODULE = 3
        private const val INDEX_TYPE = 4
        private const val MODULE = 0x4D.toByte()
        private const val INFO_TYPE = 0x22.toByte()
        private const val INDEX_INFO_1 = 6
        private const val INDEX_INFO_2 = 7

    }

    fun parse() : HorizontalPosition? {
        if (bytes.size == LENGTH && bytes[INDEX_MODULE] == MODULE &&
                bytes[INDEX_TYPE] == INFO_TYPE ) {
            val info = bytes.copyOfRange(INDEX_INFO_1, INDEX_INFO_2 + 1)
            var horizontalPosition = 0
            // big-endian unsigned value of the info bytes
            for (i in info.size - 1 downTo 0) {
                val value = String.format("%02X", info[i]).toInt(16)
                // The last byte gets weight 256^0 and the first 256^1; e.g. 0x80, 0x01 gives
                // 128*256 + 1 = 32769.
                horizontalPosition += 256.0.pow(info.size - 1 - i).toInt() * value
            }
            return HorizontalPosition(horizontalPosition)
        }
        return null
    }
}
