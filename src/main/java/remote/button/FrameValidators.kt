package remote.button

/**
 * Frame checks that do not depend on a parser instance.
 */
internal class FrameValidators {

    companion object SixByteCheck {
        /**
         * Accepts exactly six bytes whose third byte is 0x06 or 0x10.
         */
        fun isValid(bytes: ByteArray): Boolean {
            return bytes.size == 6 && (isSix(bytes[2]) || isSixteen(bytes[2]))
        }

        fun isSix(byte: Byte): Boolean = byte == 0x06.toByte()

        private fun isSixteen(byte: Byte): Boolean = byte == 0x10.toByte()
    }
}
