package sdk.pod.internal.core.protocol.reply

import app.pivo.android.podsdk.model.PivoEvent

/**
 * Turns one reply frame of the pod into one event.
 */
interface EventParser {
    fun parse(bytes: ByteArray): PivoEvent
}
