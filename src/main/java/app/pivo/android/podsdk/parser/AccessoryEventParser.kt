/*
 * Turns a raw accessory reply frame into a PivoEvent. Firmware update replies are checked first
 * and mapped to a FirmwareUpdateStatus. Frames accepted by StatusParser's matcher come next and
 * become remote button events. Any other frame, or a status frame whose parse fails, becomes
 * InvalidReplyEvent carrying the raw bytes.
 */
package app.pivo.android.podsdk.parser

import app.pivo.android.podsdk.model.PivoEvent
import app.pivo.android.podsdk.model.PivoEvent.FirmwareUpdateEvent
import app.pivo.android.podsdk.model.PivoEvent.InvalidReplyEvent
import app.pivo.android.podsdk.model.PivoEvent.RemoteConButtonEvent
import sdk.pod.internal.core.protocol.reply.EventParser
import app.pivo.android.ble.packet.FirmwareReplies
import remote.status.StatusParser
import sdk.pod.internal.core.update.FirmwareUpdateStatus

class AccessoryEventParser : EventParser {

    override fun parse(bytes: ByteArray): PivoEvent {
        return when {
            FirmwareReplies.isChunkReply(bytes) || FirmwareReplies.isInitiationReply(bytes) -> {

                // Initiation failure is tested before success. For chunk replies, byte 6 picks the
                // status, so 0xAD gives OTA_FAILED. An unlisted byte such as 0xAE yields null, and
                // the !! then throws.
                val status = when {
                    FirmwareReplies.isInitiationFailed(bytes) -> FirmwareUpdateStatus.INITIATION_FAILED
                    FirmwareReplies.isInitiated(bytes) -> FirmwareUpdateStatus.INITIATED
                    FirmwareReplies.isChunkReply(bytes) -> when (bytes[6]) {
                        0xAB.toByte() -> FirmwareUpdateStatus.FILE_CHUNKS_RECEIVED
                        0xAC.toByte() -> FirmwareUpdateStatus.FILE_CHUNKS_NOT_RECEIVED
                        0xAD.toByte() -> FirmwareUpdateStatus.OTA_FAILED
                        0xAF.toByte() -> FirmwareUpdateStatus.ALL_FILE_CHUNKS_RECEIVED
                        else -> null
                    }
                    else -> null
                }!!

                FirmwareUpdateEvent(status)
            }

            StatusParser.matcher.isValid(bytes) -> {

                val button = StatusParser(bytes).parse()

                // Frames the matcher accepts can still fail to parse, and those come back as
                // InvalidReplyEvent.
                if (button == null) {
                    InvalidReplyEvent(bytes)
                } else {
                    RemoteConButtonEvent(button)
                }
            }

            else -> InvalidReplyEvent(bytes)
        }
    }

}
