/*
 * One register and unregister pair per listener interface, inherited by IPodSdk. An OnPodListener
 * hears everything, while each specific one hears only its kind of event through
 * RegisteredCallbackAdapter.
 */
package app.pivo.android.podsdk.model.callback

/**
 * Registering and unregistering each kind of listener. A listener is unregistered with the same
 * object it was registered with.
 */
interface OnPodRegisteredListener {
    /**
     * The example registers before scan so that onDiscovered hears the first device found.
     */
    fun registerOnPodListener(listener: OnPodListener)
    /**
     * Events are delivered over a copy of the manager's listeners, so unregistering inside a
     * callback does not disturb the frame being delivered; it takes effect from the next one.
     */
    fun unregisterOnPodListener(listener: OnPodListener)
    fun registerBatteryListener(listener: OnBatteryListener)
    fun unregisterBatteryListener(listener: OnBatteryListener)
    fun registerConnectivityListener(listener: OnConnectionControllerListener)
    fun unregisterConnectivityListener(listener: OnConnectionControllerListener)
    fun registerDeviceInfoListener(listener: OnDeviceInfoListener)
    fun unregisterDeviceInfoListener(listener: OnDeviceInfoListener)
    fun registerBeamSoundListener(listener: OnBeamSoundListener)
    fun unregisterBeamSoundListener(listener: OnBeamSoundListener)
    fun registerOnLEDListener(listener: OnLEDListener)
    fun unregisterOnLEDListener(listener: OnLEDListener)
    fun registerDeviceStatusListener(listener: OnDeviceStatusListener)
    fun unregisterDeviceStatusListener(listener: OnDeviceStatusListener)
    fun registerOTAUpdateListener(listener: OnOTAStatusListener)
    fun unregisterOTAUpdateListener(listener: OnOTAStatusListener)
    fun registerMovementListener(listener: OnMovementControlListener)
    fun unregisterMovementListener(listener: OnMovementControlListener)
    fun registerRemoteControllerListener(listener: OnRemoteControllerListener)
    fun unregisterRemoteControllerListener(listener: OnRemoteControllerListener)
    fun registerAuthenticationListener(listener: OnAuthenticationListener)
    fun unregisterAuthenticationListener(listener: OnAuthenticationListener)
}
