package app.firmware.frame

import app.codec.bytes.UnsignedIntReader

object FirmwareChunker {
    /** Builds a frame for the chunk starting at offset 0 */
    fun frame(firmwareBytes: ByteArray, maxPayload: Int): ByteArray =
        buildFrame(firmwareBytes, 0, maxPayload)

    /** Builds a frame for the chunk starting at the big-endian offset held in offsetBytes */
    fun frameAtOffset(firmwareBytes: ByteArray, offsetBytes: ByteArray, maxPayload: Int): ByteArray {
        // Big-endian int from the first 4 bytes
        val offset = (offsetBytes[0].toInt() shl 24) or
                ((offsetBytes[1].toInt() shl 24) ushr 8) or
                ((offsetBytes[2].toInt() shl 24) ushr 16) or
                ((offsetBytes[3].toInt() shl 24) ushr 24)
        // Shifting each byte up 24 then down drops its sign extension, so [00, 00, 01, 80] gives
        // 384. Only the first 4 bytes are read.
        return buildFrame(firmwareBytes, offset, maxPayload)
    }

    /** Builds [0x55][0x8A][0x01][totalLen(4)][offset(4)][chunkLen(1)][chunk] */
    fun buildFrame(firmwareBytes: ByteArray, offset: Int, maxPayload: Int): ByteArray {
        val total = firmwareBytes.size
        // The last chunk is shorter: total 1000, offset 960 and maxPayload 128 give 40.
        val chunkLen = minOf(maxPayload, total - offset)

        val frame = mutableListOf<Byte>().apply {
            add(0x55.toByte())
            add(0x8A.toByte())
            add(0x01)
            addAll(UnsignedIntReader.toBigEndianBytes(total).toList())
            addAll(UnsignedIntReader.toBigEndianBytes(offset).toList())
            // Only the low byte is written, so this field equals chunkLen only while maxPayload is
            // 255 or less.
            add(UnsignedIntReader.toBigEndianBytes(chunkLen)[3])
            for (i in 0 until chunkLen) {
                add(firmwareBytes[offset + i])
            }
        }
        return frame.toByteArray()
    }
}
