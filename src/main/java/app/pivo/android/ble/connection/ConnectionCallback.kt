package app.pivo.android.ble.connection

import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoDeviceType

/**
 * What a PodConnection reports: devices found, the type of the pod once its notifications are
 * set up, every notification frame, and failures and disconnects.
 */
internal interface ConnectionCallback {
    fun onDeviceDiscovered(pivoDevice: PivoDevice)
    fun onConnectionFailed()
    fun onPodTypeDetected(podType: PivoDeviceType)
    fun onNotificationReceived(data: ByteArray)
}
