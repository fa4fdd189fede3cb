/*
 * Decodes a status frame of at least 8 bytes, marked by 0x52 in byte 3, into a RemoteConButton.
 * StatusMatcher.isValid admits only nine button codes in byte 4. parse maps each of them to a
 * button through the matching companion predicate, reading byte 6 as the press state and, for
 * speed buttons, byte 7 as a speed code. The matcher instance is shared and holds no state, and
 * its predicates live on its companion, so they are called without an instance.
 */
package remote.status

import app.pivo.android.podsdk.model.ButtonType
import app.pivo.android.podsdk.model.RemoteConButton

internal class StatusParser(private val bytes: ByteArray) {

    companion object {
        val matcher = StatusMatcher()
    }

    /**
     * Every code that isValid accepts has a branch here, so a valid frame always yields a button.
     */
    fun parse(): RemoteConButton? {
        if (!matcher.isValid(bytes)) {
            return null
        }

        return when {
            StatusMatcher.isOk(bytes[4]) -> {
                // A byte 6 of 0x00 means pressed and any other value means released.
                val pressed = bytes[6] == 0x00.toByte()
                RemoteConButton.OK(pressed)
            }
            StatusMatcher.isLeft(bytes[4]) -> {
                val pressed = bytes[6] == 0x00.toByte()
                RemoteConButton.Left(pressed)
            }
            StatusMatcher.isRight(bytes[4]) -> {
                val pressed = bytes[6] == 0x00.toByte()
                RemoteConButton.Right(pressed)
            }
            StatusMatcher.isPause(bytes[4]) -> {
                val pressed = bytes[6] == 0x00.toByte()
                RemoteConButton.Pause(pressed)
            }
            StatusMatcher.isMode(bytes[4]) -> {
                val pressed = bytes[6] == 0x00.toByte()
                RemoteConButton.Mode(pressed)
            }
            StatusMatcher.isSpeedUp(bytes[4]) -> {
                val pressed = bytes[6] == 0x00.toByte()
                // An unknown speed code falls back to 0 instead of rejecting the frame. Example:
                // byte 4 0x16, byte 6 0x00 and byte 7 0x03 give a pressed UP change at speed 30.
                val speed = matcher.speedForCode(bytes[7]) ?: 0
                RemoteConButton.SpeedChange(pressed, ButtonType.UP, speed)
            }
            StatusMatcher.isSpeedDown(bytes[4]) -> {
                val pressed = bytes[6] == 0x00.toByte()
                val speed = matcher.speedForCode(bytes[7]) ?: 0
                RemoteConButton.SpeedChange(pressed, ButtonType.BOTTOM, speed)
            }
            StatusMatcher.isTiltUp(bytes[4]) -> {
                val pressed = bytes[6] == 0x00.toByte()
                RemoteConButton.TiltUp(pressed)
            }
            StatusMatcher.isTiltDown(bytes[4]) -> {
                val pressed = bytes[6] == 0x00.toByte()
                RemoteConButton.TiltDown(pressed)
            }
            else -> null
        }
    }

    class StatusMatcher {
        fun isValid(bytes: ByteArray): Boolean {
            // The length check comes first so the indexes 3 to 7 that parse reads stay in bounds.
            if (bytes.size < 8) return false
            if (bytes[3] != 0x52.toByte()) return false

            return bytes[4] == 0x18.toByte()
                    || bytes[4] == 0x10.toByte()
                    || bytes[4] == 0x11.toByte()
                    || bytes[4] == 0x12.toByte()
                    || bytes[4] == 0x17.toByte()
                    || bytes[4] == 0x13.toByte()
                    || bytes[4] == 0x14.toByte()
                    || bytes[4] == 0x16.toByte()
                    || bytes[4] == 0x15.toByte()
        }

        /**
         * Speed falls as the code rises: 0x01 is 60 and 0x06 is 10.
         */
        fun speedForCode(code: Byte): Int? = when (code) {
            0x01.toByte() -> 60
            0x02.toByte() -> 40
            0x03.toByte() -> 30
            0x04.toByte() -> 20
            0x05.toByte() -> 15
            0x06.toByte() -> 10
            else -> null
        }

        companion object {
            /**
             * These byte 4 codes must stay in step with the list in isValid, or frames are either
             * rejected or decoded as null.
             */
            fun isOk(byte: Byte): Boolean = byte == 0x10.toByte()

            fun isLeft(byte: Byte): Boolean = byte == 0x11.toByte()

            fun isRight(byte: Byte): Boolean = byte == 0x12.toByte()

            fun isPause(byte: Byte): Boolean = byte == 0x17.toByte()

            fun isMode(byte: Byte): Boolean = byte == 0x18.toByte()

            fun isSpeedUp(byte: Byte): Boolean = byte == 0x16.toByte()

            fun isSpeedDown(byte: Byte): Boolean = byte == 0x15.toByte()

            fun isTiltUp(byte: Byte): Boolean = byte == 0x13.toByte()

            fun isTiltDown(byte: Byte): Boolean = byte == 0x14.toByte()
        }
    }
}
