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
            return bytes.size == 6 && (isCodedSpeed(bytes[2]) || isHalvedSpeed(bytes[2]))
        }

        /** Type 0x06: the speed byte is a code of the remote's speed table. */
        fun isCodedSpeed(byte: Byte): Boolean = byte == 0x06.toByte()

        /** Type 0x10: the speed byte holds half the speed. */
        private fun isHalvedSpeed(byte: Byte): Boolean = byte == 0x10.toByte()
    }
}
