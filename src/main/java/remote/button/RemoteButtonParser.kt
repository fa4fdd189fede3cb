/*
 * Decodes a remote-control button frame into a RemoteConButton, or returns null when the frame is
 * not recognised. parse first asks the shared ButtonFrameMatcher whether the frame qualifies. It
 * then reads the button code from byte 5, the press state from byte 3 and, for speed frames, the
 * direction from byte 4. The matcher's speed table is used both to validate the frame and to
 * decode the speed, so a code added there is both accepted and decoded.
 */
package remote.button

import app.pivo.android.podsdk.model.ButtonType
import app.pivo.android.podsdk.model.RemoteConButton

internal class RemoteButtonParser(private val bytes: ByteArray) {

    companion object {
        /**
         * Has no state, so one instance serves every parser.
         */
        val matcher = ButtonFrameMatcher()
    }

    /**
     * Byte 5 picks the button: each fixed code is tried in turn, then the speed table. A byte 5 of
     * 0x10 passes validation but matches no branch here, so it yields null. Codes such as OK
     * (0x01) pass validation only when byte 4 is 0x13 to 0x17.
     */
    fun parse(): RemoteConButton? {
        if (!matcher.isValid(bytes)) {
            return null
        }

        return when {
            isMode(bytes[5]) -> {
                // A byte 3 of 0x00 means pressed and any other value means released; every branch
                // below uses the same rule.
                val pressed = bytes[3] == 0x00.toByte()
                RemoteConButton.Mode(pressed)
            }
            isOk(bytes[5]) -> {
                val pressed = bytes[3] == 0x00.toByte()
                RemoteConButton.OK(pressed)
            }
            isPause(bytes[5]) -> {
                val pressed = bytes[3] == 0x00.toByte()
                RemoteConButton.Pause(pressed)
            }
            isContinuousLeft(bytes[5]) -> {
                val pressed = bytes[3] == 0x00.toByte()
                RemoteConButton.LeftContinuous(pressed)
            }
            isContinuousRight(bytes[5]) -> {
                val pressed = bytes[3] == 0x00.toByte()
                RemoteConButton.RightContinuous(pressed)
            }
            isLeft(bytes[5]) -> {
                val pressed = bytes[3] == 0x00.toByte()
                RemoteConButton.Left(pressed)
            }
            isRight(bytes[5]) -> {
                val pressed = bytes[3] == 0x00.toByte()
                RemoteConButton.Right(pressed)
            }
            // OFF carries no press state, so byte 3 is not read.
            isOff(bytes[5]) -> RemoteConButton.OFF
            else -> {
                val speed = matcher.speedForCode(bytes[5])
                if (speed != null) {
                    val pressed = bytes[3] == 0x00.toByte()
                    // Only 0x01 in byte 4 counts as up, and every other value is read as down.
                    // Example: byte 4 0x01 and byte 5 0x14 give UP at speed 50.
                    val type = if (isSpeedUp(bytes[4])) ButtonType.UP else ButtonType.BOTTOM
                    RemoteConButton.SpeedChange(pressed, type, speed)
                } else {
                    null
                }
            }
        }
    }

    private fun isMode(byte: Byte): Boolean {
        return byte == 0x0A.toByte()
    }

    private fun isOk(byte: Byte): Boolean {
        return byte == 0x01.toByte()
    }

    private fun isPause(byte: Byte): Boolean {
        return byte == 0x00.toByte()
    }

    private fun isContinuousLeft(byte: Byte): Boolean {
        return byte == 0x53.toByte()
    }

    private fun isContinuousRight(byte: Byte): Boolean {
        return byte == 0x51.toByte()
    }

    private fun isLeft(byte: Byte): Boolean {
        return byte == 0x56.toByte()
    }

    private fun isRight(byte: Byte): Boolean {
        return byte == 0x54.toByte()
    }

    private fun isOff(byte: Byte): Boolean {
        return byte == 0xFF.toByte()
    }

    private fun isSpeedUp(byte: Byte): Boolean {
        return byte == 0x01.toByte()
    }

    class ButtonFrameMatcher {
        fun isValid(bytes: ByteArray): Boolean {
            // The length check comes first so the fixed indexes up to 5 that parse reads stay in
            // bounds.
            if (bytes.size < 6) return false
            if (bytes[2] != 0x05.toByte()) return false

            // Passes when byte 5 is 0x0A, 0x10 or a speed code (0x11 to 0x1F), or when byte 4 is
            // 0x13 to 0x17.
            return bytes[5] == 0x0A.toByte()
                    || bytes[5] == 0x10.toByte()
                    || speedForCode(bytes[5]) != null
                    || bytes[4] == 0x17.toByte()
                    || bytes[4] == 0x13.toByte()
                    || bytes[4] == 0x14.toByte()
                    || bytes[4] == 0x16.toByte()
                    || bytes[4] == 0x15.toByte()
        }

        /**
         * Maps codes 0x11 to 0x1F to speeds that rise with the code. Any other code gives null,
         * which parse treats as not a speed frame.
         */
        fun speedForCode(code: Byte): Int? = when (code) {
            0x11.toByte() -> 10
            0x12.toByte() -> 20
            0x13.toByte() -> 30
            0x14.toByte() -> 50
            0x15.toByte() -> 60
            0x16.toByte() -> 120
            0x17.toByte() -> 300
            0x18.toByte() -> 600
            0x19.toByte() -> 1200
            0x1A.toByte() -> 1800
            0x1B.toByte() -> 3600
            0x1C.toByte() -> 7200
            0x1D.toByte() -> 10800
            0x1E.toByte() -> 21600
            0x1F.toByte() -> 43200
            else -> null
        }
    }
}
