/*
 * Every parsed pod reply becomes one of these subtypes, wrapping the model value it carries; the
 * objects stand for replies with no values. NotificationTask acts on a few kinds before handing
 * each event to the OnPodListeners. RegisteredCallbackAdapter maps each subtype to one callback of
 * a specific listener.
 */
package app.pivo.android.podsdk.model

import sdk.pod.internal.core.auth.AuthReply
import sdk.pod.internal.core.update.FirmwareUpdateStatus

/**
 * One parsed reply of the pod.
 */
sealed class PivoEvent {
    /**
     * The first of a connection makes NotificationTask announce onConnected, and each one replaces
     * the manager's stored info.
     */
    data class DeviceInfoEvent(val deviceInfo: DeviceInfo) : PivoEvent()
    data class MacAddressEvent(val macAddress: MacAddress) : PivoEvent()
    data class SerialNumberEvent(val serialNumber: SerialNumber) : PivoEvent()
    data class NameChangedEvent(val name: Name) : PivoEvent()
    data class BatteryEvent(val battery: Battery) : PivoEvent()
    data class ConnectionTimeOutEvent(val timeOut: ConnectionTimeOut) : PivoEvent()
    data class SoundEvent(val sound: Sound) : PivoEvent()
    data class NotifierEvent(val notifier: Notifier) : PivoEvent()
    /**
     * For an AuthChallenge, NotificationTask stores its two values, big-endian, as the session
     * key.
     */
    data class AuthenticationEvent(val reply: AuthReply) : PivoEvent()
    /**
     * INITIATED and the two chunk statuses make NotificationTask write the next firmware chunk
     * before any listener hears the event.
     */
    data class FirmwareUpdateEvent(val status: FirmwareUpdateStatus) : PivoEvent()
    data class RemoteConButtonEvent(val button: RemoteConButton) : PivoEvent()
    data class RemoteConBypassEvent(val bypass: RemoteConBypass) : PivoEvent()
    data class RemoteConPairingEvent(val pairing: Pairing) : PivoEvent()
    object Stop : PivoEvent()
    data class SpeedEvent(val speed: ChangedSpeed) : PivoEvent()
    data class HorizontalMovementEvent(val movement: HorizontalMovement) : PivoEvent()
    data class HorizontalPositionEvent(val position: HorizontalPosition) : PivoEvent()
    data class GoToHorizontalPositionEvent(val position: GoToHorizontalPosition) : PivoEvent()
    object HorizontalResetToOrigin : PivoEvent()
    data class VerticalMovementEvent(val movement: VerticalMovement) : PivoEvent()
    data class VerticalPositionEvent(val position: VerticalPosition) : PivoEvent()
    data class GoToVerticalPositionEvent(val position: GoToVerticalPosition) : PivoEvent()
    data class MixedMovementEvent(val movement: MixedMovement) : PivoEvent()
    data class CurrentLEDEvent(val led: CurrentLED) : PivoEvent()
    data class LEDSetEvent(val led: SetLED) : PivoEvent()
    object LEDStopPreset : PivoEvent()
    data class LEDPresetEvent(val patternType: LightPatternType, val brightnessLevel: Byte) : PivoEvent()
    /**
     * This is not a data class, so two of these are equal only when they are the same object.
     */
    class InvalidReplyEvent(val bytes: ByteArray) : PivoEvent()
}
