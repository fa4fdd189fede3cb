/*
 * Turns an 8-byte notification whose module and type bytes match into a ChangedSpeed built from a
 * two-byte unsigned value; any other packet gives null.
 */
package app.pivo.android.ble.packet

import app.pivo.android.podsdk.model.ChangedSpeed
import kotlin.math.pow

internal class ChangedSpeedParser(private val bytes: ByteArray) {

    companion object {
        private const val LENGTH = 8
        private const val INDEX_MODULE = 3
        private const val INDEX_TYPE = 4
        private const val MODULE = 0x4D.toByte()
        private const val INFO_TYPE = 0x34.toByte()
        private const val INDEX_INFO_1 = 6
        private const val INDEX_INFO_2 = 7

    }

    fun parse() : ChangedSpeed? {
        if (bytes.size == LENGTH && bytes[INDEX_MODULE] == MODULE &&
                bytes[INDEX_TYPE] == INFO_TYPE ) {

            val info = bytes.copyOfRange(INDEX_INFO_1, INDEX_INFO_2 + 1)
            var value = 0
            // big-endian unsigned value of the info bytes
            for (i in info.size - 1 downTo 0) {
                // %02X prints a negative Byte in its unsigned two-digit form, so parsing it back
                // as hex gives 0..255; e.g. info 0x01, 0x2C gives 1*256 + 44 = 300.
                val digit = String.format("%02X", info[i]).toInt(16)
                value += 256.0.pow(info.size - 1 - i).toInt() * digit
            }

            return ChangedSpeed(false, value)
        }
        return null
    }
}
