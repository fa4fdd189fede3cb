package app.pivo.android.podsdk.model

import java.util.UUID

/**
 * A pod found by a scan: its advertised name and its MAC address.
 */
data class PivoDevice(val name: String, val macAddress: String)

/**
 * The GATT service of one pod type, with the characteristics commands are written to and replies
 * come from.
 */
data class PodUUID(
    val serviceUUID: UUID,
    val writeUUID: UUID,
    val notificationUUID: UUID,
    val podType: PivoDeviceType
)

/**
 * The type picks the command encoder and the reply parser.
 */
enum class PivoDeviceType { POD, POD_X, POD_MAX, POD_REMOTE }

enum class PodModel { RED, SILVER, BLACK, GOLD, LITE, UNDEFINED }

sealed class PivoDeviceCategory {
    abstract val version: Int

    /** The old pod, whose info reply carries its model and version. */
    data class PivoPod(override val version: Int, val model: PodModel) : PivoDeviceCategory()

    /** A module pod, whose info reply carries the version byte only. */
    data class PivoPodX(val versionCode: Byte) : PivoDeviceCategory() {
        override val version: Int get() = versionCode.toInt()
    }
}

data class DeviceInfo(val pivoCategory: PivoDeviceCategory)

data class Battery(val level: Int)

data class ConnectionTimeOut(val timeInSecond: Int)

data class MacAddress(val macAddress: String)

data class Name(val name: String)

data class SerialNumber(val serialNumber: String)

data class Notifier(val enabled: Boolean)

enum class SoundType { ON, OFF, SUCCESS, DISCONNECTED }

data class Sound(val soundType: SoundType)
