package app.pivo.android.ble.packet

/**
 * Firmware-update replies share the header of the frames app.firmware.frame.FirmwareChunker
 * writes: 0x55 0x8A, then 0x00 for the start of the exchange or 0x01 for a chunk.
 * An initiation reply is eight bytes with its result at index 7 (0x00 initiated, 0xFF failed).
 * A chunk reply carries its status at index 6 and, like a chunk frame, the offset of the next
 * chunk big-endian at indexes 7 to 10.
 */
object FirmwareReplies {
    private fun hasHeader(bytes: ByteArray, type: Byte, size: Int): Boolean =
        bytes.size >= size && bytes[0] == 0x55.toByte() && bytes[1] == 0x8A.toByte() && bytes[2] == type

    fun isChunkReply(bytes: ByteArray): Boolean = hasHeader(bytes, 0x01, 11)

    fun isInitiationReply(bytes: ByteArray): Boolean = hasHeader(bytes, 0x00, 8)

    fun isInitiated(bytes: ByteArray): Boolean = isInitiationReply(bytes) && bytes[7] == 0x00.toByte()

    fun isInitiationFailed(bytes: ByteArray): Boolean = isInitiationReply(bytes) && bytes[7] == 0xFF.toByte()
}
