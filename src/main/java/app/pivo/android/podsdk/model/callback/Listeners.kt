/*
 * The specific listeners an app can register instead of OnPodListener. Each registered one is
 * wrapped in RegisteredCallbackAdapter, which casts it to each interface and calls the method for
 * the event's subtype. So one object implementing several interfaces hears each of their kinds.
 * Interfaces with a single callback give it no default body, so an implementation must supply it.
 */
package app.pivo.android.podsdk.model.callback

import app.pivo.android.podsdk.model.Battery
import app.pivo.android.podsdk.model.ChangedSpeed
import app.pivo.android.podsdk.model.ConnectionTimeOut
import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.GoToHorizontalPosition
import app.pivo.android.podsdk.model.GoToVerticalPosition
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.HorizontalPosition
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MacAddress
import app.pivo.android.podsdk.model.MixedMovement
import app.pivo.android.podsdk.model.Name
import app.pivo.android.podsdk.model.Notifier
import app.pivo.android.podsdk.model.Pairing
import app.pivo.android.podsdk.model.RemoteConButton
import app.pivo.android.podsdk.model.RemoteConBypass
import app.pivo.android.podsdk.model.SerialNumber
import app.pivo.android.podsdk.model.SetLED
import app.pivo.android.podsdk.model.Sound
import app.pivo.android.podsdk.model.VerticalMovement
import app.pivo.android.podsdk.model.VerticalPosition
import sdk.pod.internal.core.auth.AuthReply
import sdk.pod.internal.core.update.FirmwareUpdateStatus

// Each listener hears only its own kind of event; a callback left unimplemented does nothing.

interface OnDeviceInfoListener {
    /**
     * Called after NotificationTask has already stored this info in the manager.
     */
    fun onDeviceInfoReceived(deviceInfo: DeviceInfo) {}
    fun onMacAddressReceived(macAddress: MacAddress) {}
    fun onSerialNumberReceived(serialNumber: SerialNumber) {}
    fun onNameChanged(name: Name) {}
}

interface OnBatteryListener {
    fun onBatteryChanged(battery: Battery)
}

/**
 * Hears ConnectionTimeOutEvent only. Connecting and disconnecting reach OnPodListener alone, since
 * the adapter ignores them.
 */
interface OnConnectionControllerListener {
    fun onConnectionTimeOutChanged(timeOut: ConnectionTimeOut)
}

interface OnBeamSoundListener {
    fun onSoundReceived(sound: Sound)
}

interface OnLEDListener {
    fun onCurrentLEDReceived(led: CurrentLED) {}
    fun onLEDSet(led: SetLED) {}
    fun onLightPresetStopped() {}
    fun onLightPresetRunning(patternType: LightPatternType, brightnessLevel: Byte) {}
}

/**
 * Hears NotifierEvent only.
 */
interface OnDeviceStatusListener {
    fun onNotifierChanged(notifier: Notifier)
}

/**
 * By the time this hears INITIATED or a chunk reply, NotificationTask has already written the next
 * chunk.
 */
interface OnOTAStatusListener {
    fun onFirmwareUpdateStatus(status: FirmwareUpdateStatus)
}

interface OnMovementControlListener {
    /**
     * Hears PivoEvent.Stop, an object with no values.
     */
    fun onStop() {}
    fun onSpeedChanged(speed: ChangedSpeed) {}
    fun onHorizontalMovement(movement: HorizontalMovement) {}
    fun onHorizontalPosition(position: HorizontalPosition) {}
    fun onGoToHorizontalPosition(position: GoToHorizontalPosition) {}
    fun onHorizontalResetToOrigin() {}
    fun onVerticalMovement(movement: VerticalMovement) {}
    fun onVerticalPosition(position: VerticalPosition) {}
    fun onGoToVerticalPosition(position: GoToVerticalPosition) {}
    fun onMixedMovement(movement: MixedMovement) {}
}

interface OnRemoteControllerListener {
    /**
     * Gets button presses and releases, including OFF, which has no pressed flag.
     */
    fun onRemoteButton(button: RemoteConButton) {}
    fun onRemoteBypass(bypass: RemoteConBypass) {}
    fun onPairing(pairing: Pairing) {}
}

/**
 * For an AuthChallenge, the manager's session key is set before this is called.
 */
interface OnAuthenticationListener {
    fun onAuthentication(reply: AuthReply)
}
