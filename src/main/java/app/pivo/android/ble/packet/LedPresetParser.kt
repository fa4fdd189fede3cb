/*
 * Maps a notification with matching module and type bytes to an LEDPreset: byte 6 picks one of
 * eight light patterns and byte 7 is passed through as it is.
 */
package app.pivo.android.ble.packet

import app.pivo.android.podsdk.model.LEDPreset
import app.pivo.android.podsdk.model.LightPatternType

internal class LedPresetParser(private val bytes: ByteArray) {

    companion object {
        private const val LENGTH = 8
        private const val MODULE = 0x4C.toByte()
        private const val INFO_TYPE = 0x21.toByte()
        private const val INDEX_INFO_1 = 6
        private const val INDEX_INFO_2 = 7
        private const val INDEX_MODULE = 3
        private const val INDEX_TYPE = 4
    }

    fun parse()  : LEDPreset? {
        // Unlike the position parsers, packets longer than 8 bytes are accepted; only bytes up to
        // index 7 are read.
        if (bytes.size >= LENGTH && bytes[INDEX_MODULE] == MODULE &&
                bytes[INDEX_TYPE] == INFO_TYPE) {

            // Codes 1 to 8 map to PatternA through PatternH in order; any other code, including 0,
            // makes the whole parse return null.
            val type = when (bytes[INDEX_INFO_1]) {
                1.toByte() -> LightPatternType.PatternA
                2.toByte() -> LightPatternType.PatternB
                3.toByte() -> LightPatternType.PatternC
                4.toByte() -> LightPatternType.PatternD
                5.toByte() -> LightPatternType.PatternE
                6.toByte() -> LightPatternType.PatternF
                7.toByte() -> LightPatternType.PatternG
                8.toByte() -> LightPatternType.PatternH
                else -> return null
            }
            return LEDPreset(type, bytes[INDEX_INFO_2])
        }
        return null
    }
}
