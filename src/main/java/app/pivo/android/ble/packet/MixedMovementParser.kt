/*
 * Parses a 13-byte movement notification whose type byte lies in 0x41..0x44 into a MixedMovement.
 * The type byte selects one of four diagonal directions. Three two-byte fields are read with
 * UnsignedIntReader, and one single speed byte is passed through. Any other length, module or type
 * yields null.
 */
package app.pivo.android.ble.packet

import app.codec.bytes.UnsignedIntReader
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.MixedMovement

internal class MixedMovementParser(private val bytes: ByteArray) {

    companion object {
        private const val LENGTH = 13
        private const val MIN_TYPE_CODE = 0x41
        private const val MAX_TYPE_CODE = 0x44
        private const val INDEX_MODULE = 3
        private const val INDEX_TYPE = 4
        private const val MODULE = 0x4D.toByte()

        private const val INDEX_HORIZONTAL_1 = 6
        private const val INDEX_HORIZONTAL_2 = 7
        private const val INDEX_VERTICAL_1 = 8
        private const val INDEX_VERTICAL_2 = 9
        private const val INDEX_POISE_1 = 10
        private const val INDEX_POISE_2 = 11
        private const val INDEX_POISE_SPEED = 12
    }

    fun parse() : MixedMovement? {
        // The Byte is compared with the Int range by value; the accepted codes are all positive,
        // so byte signedness does not change the result.
        if (bytes.size == LENGTH && bytes[INDEX_MODULE] == MODULE &&
                bytes[INDEX_TYPE] in MIN_TYPE_CODE..MAX_TYPE_CODE) {

            // The range check above leaves 0x44 as the only value reaching else, so it maps to
            // LEFT_DOWN.
            val direction = when (bytes[INDEX_TYPE].toInt()) {
                0x41 -> MixedDirection.RIGHT_UP
                0x42 -> MixedDirection.RIGHT_DOWN
                0x43 -> MixedDirection.LEFT_UP
                else -> MixedDirection.LEFT_DOWN
            }

            val horizontal = UnsignedIntReader.bytesToInt(bytes.copyOfRange(INDEX_HORIZONTAL_1, INDEX_HORIZONTAL_2 + 1))
            val vertical = UnsignedIntReader.bytesToInt(bytes.copyOfRange(INDEX_VERTICAL_1, INDEX_VERTICAL_2 + 1))
            val poise = UnsignedIntReader.bytesToInt(bytes.copyOfRange(INDEX_POISE_1, INDEX_POISE_2 + 1))
            // The constructor order differs from the reading order: poise and its speed byte come
            // before horizontal and vertical.
            return MixedMovement(direction, poise, bytes[INDEX_POISE_SPEED], horizontal, vertical)
        }
        return null
    }
}
