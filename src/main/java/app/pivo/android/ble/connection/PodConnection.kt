package app.pivo.android.ble.connection

import app.pivo.android.podsdk.model.PivoDevice

/**
 * The link to one pod: scanning, connecting and writing command frames.
 */
internal interface PodConnection {
    fun scan()
    fun cancelScan()
    fun connectTo(device: PivoDevice)
    fun isConnected(): Boolean
    fun disconnect()
    fun write(bytes: ByteArray)
}
