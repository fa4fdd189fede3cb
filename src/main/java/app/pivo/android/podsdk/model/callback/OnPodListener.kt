package app.pivo.android.podsdk.model.callback

import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoEvent

/**
 * Hears everything: devices found by a scan, the connection and its loss, and every event the
 * pod's replies carry.
 */
interface OnPodListener {
    fun onDiscovered(device: PivoDevice)
    fun onConnected()
    fun onConnectionFailed()
    fun onEvent(event: PivoEvent)
}
