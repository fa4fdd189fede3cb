package app.pivo.android.podsdk.manager

import app.codec.bytes.UnsignedIntReader
import app.firmware.frame.FirmwareChunker
import app.pivo.android.podsdk.model.PivoEvent
import sdk.pod.internal.core.auth.AuthReply
import sdk.pod.internal.core.update.FirmwareUpdateStatus

/**
 * Runs on the main looper for one notification frame: keeps what the manager needs from the
 * event, then hands the event to every registered listener. A null event (no parser yet) is
 * dropped.
 */
internal class NotificationTask(
    private val event: PivoEvent?,
    private val manager: PivoDeviceManager,
    private val data: ByteArray
) : () -> Unit {

    override fun invoke() {
        when (event) {
            null -> return
            is PivoEvent.DeviceInfoEvent -> {
                // The first device info of a connection is the pod's first answer: only then is
                // it announced as connected.
                if (manager.deviceInfo == null) manager.notifyConnected()
                manager.deviceInfo = event.deviceInfo
            }
            is PivoEvent.AuthenticationEvent -> {
                // The challenge is the only key material the pod hands over.
                val challenge = event.reply
                if (challenge is AuthReply.AuthChallenge) {
                    manager.sessionKey = UnsignedIntReader.toBigEndianBytes(challenge.first) +
                            UnsignedIntReader.toBigEndianBytes(challenge.second)
                }
            }
            is PivoEvent.FirmwareUpdateEvent -> sendFirmware(event.status)
            else -> Unit
        }
        for (listener in manager.listeners.values.toList()) {
            listener.onEvent(event)
        }
    }

    /**
     * The first chunk follows INITIATED; each chunk reply names the offset of the chunk to send
     * next, at the indexes where a chunk frame holds its offset.
     */
    private fun sendFirmware(status: FirmwareUpdateStatus) {
        val firmware = manager.firmwareData ?: return
        val frame = when (status) {
            FirmwareUpdateStatus.INITIATED -> FirmwareChunker.frame(firmware, manager.otaPacketSize)
            FirmwareUpdateStatus.FILE_CHUNKS_RECEIVED, FirmwareUpdateStatus.FILE_CHUNKS_NOT_RECEIVED ->
                FirmwareChunker.frameAtOffset(firmware, data.copyOfRange(7, 11), manager.otaPacketSize)
            else -> return
        }
        manager.connection?.write(frame)
    }
}
