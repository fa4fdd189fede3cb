/*
 * Lets a specific listener be handled as an OnPodListener. The link callbacks do nothing, and
 * onEvent picks the callback for the event's subtype by casting the wrapped object with as?. A
 * failed cast gives null and the event is dropped. For example, an object implementing
 * OnBatteryListener and OnLEDListener gets onBatteryChanged for a BatteryEvent and
 * onLightPresetStopped for LEDStopPreset.
 */
package app.pivo.android.podsdk.model.callback

import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoEvent

/**
 * Wraps one of the specific listeners as an OnPodListener: it hands on only the events of the
 * wrapped listener's kind, and nothing of discovery or the connection.
 */
class RegisteredCallbackAdapter(private val listener: Any) : OnPodListener {

    /**
     * Wrapped listeners have no discovery callback, so devices found go only to OnPodListeners.
     */
    override fun onDiscovered(device: PivoDevice) = Unit

    override fun onConnected() = Unit

    /**
     * Connection loss is likewise not passed on, so a specific listener cannot tell that the link
     * is gone.
     */
    override fun onConnectionFailed() = Unit

    override fun onEvent(event: PivoEvent) {
        // listener is Any, so its type is checked here on each event, not when it is registered.
        // An object of no listener type is accepted and hears nothing.
        val deviceInfo = listener as? OnDeviceInfoListener
        val led = listener as? OnLEDListener
        val movement = listener as? OnMovementControlListener
        val remote = listener as? OnRemoteControllerListener
        // Each of the 28 subtypes has one branch, so an event reaches at most one callback. For
        // example, a MacAddressEvent calls onMacAddressReceived only if the object is an
        // OnDeviceInfoListener. InvalidReplyEvent reaches no specific listener at all.
        when (event) {
            is PivoEvent.DeviceInfoEvent -> deviceInfo?.onDeviceInfoReceived(event.deviceInfo)
            is PivoEvent.MacAddressEvent -> deviceInfo?.onMacAddressReceived(event.macAddress)
            is PivoEvent.SerialNumberEvent -> deviceInfo?.onSerialNumberReceived(event.serialNumber)
            is PivoEvent.NameChangedEvent -> deviceInfo?.onNameChanged(event.name)
            is PivoEvent.BatteryEvent -> (listener as? OnBatteryListener)?.onBatteryChanged(event.battery)
            is PivoEvent.ConnectionTimeOutEvent ->
                (listener as? OnConnectionControllerListener)?.onConnectionTimeOutChanged(event.timeOut)
            is PivoEvent.SoundEvent -> (listener as? OnBeamSoundListener)?.onSoundReceived(event.sound)
            is PivoEvent.CurrentLEDEvent -> led?.onCurrentLEDReceived(event.led)
            is PivoEvent.LEDSetEvent -> led?.onLEDSet(event.led)
            is PivoEvent.LEDStopPreset -> led?.onLightPresetStopped()
            is PivoEvent.LEDPresetEvent -> led?.onLightPresetRunning(event.patternType, event.brightnessLevel)
            is PivoEvent.NotifierEvent -> (listener as? OnDeviceStatusListener)?.onNotifierChanged(event.notifier)
            is PivoEvent.FirmwareUpdateEvent -> (listener as? OnOTAStatusListener)?.onFirmwareUpdateStatus(event.status)
            is PivoEvent.Stop -> movement?.onStop()
            is PivoEvent.SpeedEvent -> movement?.onSpeedChanged(event.speed)
            is PivoEvent.HorizontalMovementEvent -> movement?.onHorizontalMovement(event.movement)
            is PivoEvent.HorizontalPositionEvent -> movement?.onHorizontalPosition(event.position)
            is PivoEvent.GoToHorizontalPositionEvent -> movement?.onGoToHorizontalPosition(event.position)
            is PivoEvent.HorizontalResetToOrigin -> movement?.onHorizontalResetToOrigin()
            is PivoEvent.VerticalMovementEvent -> movement?.onVerticalMovement(event.movement)
            is PivoEvent.VerticalPositionEvent -> movement?.onVerticalPosition(event.position)
            is PivoEvent.GoToVerticalPositionEvent -> movement?.onGoToVerticalPosition(event.position)
            is PivoEvent.MixedMovementEvent -> movement?.onMixedMovement(event.movement)
            is PivoEvent.RemoteConButtonEvent -> remote?.onRemoteButton(event.button)
            is PivoEvent.RemoteConBypassEvent -> remote?.onRemoteBypass(event.bypass)
            is PivoEvent.RemoteConPairingEvent -> remote?.onPairing(event.pairing)
            is PivoEvent.AuthenticationEvent -> (listener as? OnAuthenticationListener)?.onAuthentication(event.reply)
            is PivoEvent.InvalidReplyEvent -> Unit
        }
    }
}
