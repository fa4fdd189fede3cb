/*
 * The calls an app makes on the SDK, plus the listener registration it inherits. Most of them
 * return nothing and only send a command. The pod's answer comes later as a PivoEvent to the
 * listeners, so a caller waits for that event, as the example does for requestBattery.
 */
package app.pivo.android.podsdk

import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.VerticalDirection
import app.pivo.android.podsdk.model.callback.OnPodRegisteredListener

/**
 * What an app calls to find, connect to and command a pod. Replies come back through the
 * registered listeners.
 */
interface IPodSdk : OnPodRegisteredListener {
    fun scan()
    fun cancelScan()
    /**
     * onConnected is not called when the link opens. It is called when the first device-info reply
     * of the connection is parsed, which NotificationTask detects because the manager's stored
     * info is still null.
     */
    fun connectTo(device: PivoDevice)
    fun disconnect()
    fun isConnected(): Boolean

    fun moveHorizontally(direction: HorizontalDirection, degree: Int, speed: Speed)
    fun moveHorizontallyContinuously(direction: HorizontalDirection, speed: Speed)
    fun stop()
    fun setSpeedForHorizontal(speed: Speed)
    fun gotoHorizontalPosition(speed: Speed, degree: Int)
    fun getHorizontalPosition()
    fun resetPosition()
    fun resetHorizontalPosition()
    fun getHorizontalSpeedsInSecPerRound(): IntArray
    fun moveVertically(direction: VerticalDirection, degree: Int, speed: Speed)
    fun setSpeedForVertical(speed: Speed)
    fun goToVerticalPosition(speed: Speed, degree: Int)
    fun getVerticalPosition()
    fun move(
        direction: MixedDirection,
        verticalSpeed: Speed,
        verticalDegree: Int,
        horizontalSpeed: Speed,
        horizontalDegree: Int
    )

    fun requestDeviceInfo()
    fun getDeviceInfo(): DeviceInfo?
    fun requestMacAddress()
    fun requestSerialNumber()
    fun requestBattery()
    fun changeName(name: String)

    fun getCurrentLEDColors()
    fun setLEDColor(colors: CurrentLED)
    fun runLightPreset(patternType: LightPatternType, level: Int)
    fun stopLightPreset()

    fun makeSound(sound: SoundType)
    fun enableNotifier(enabled: Boolean)
    /**
     * The old pod's encoder sends timeInSecond / 10, so 45 seconds goes out as 4.
     */
    fun setConnectionTimeout(timeInSecond: Int)

    fun enableRemoteController(enabled: Boolean)
    fun startPairing()
    fun cancelPairing()

    fun upgradeFirmware(bytes: ByteArray, otaPacketSize: Int)
    /**
     * An AuthChallenge reply stores the session key that PollAction needs; until then polling
     * writes nothing.
     */
    fun authenticatePod(wrongAuthentication: Boolean)
}
