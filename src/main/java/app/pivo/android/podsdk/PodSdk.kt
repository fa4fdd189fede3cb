/*
 * PodSdk is a facade that turns each public call into a byte command for a connected Pivo device,
 * with all state held by one PivoDeviceManager. Most commands read controller.commandBuilder; if
 * it is null they call controller.onNotConnected(), otherwise they encode the command and write it
 * through controller.connection. When an encoder returns null, nothing is written and no callback
 * fires. Listeners go into controller.listeners keyed by the caller's own object, wrapped in
 * RegisteredCallbackAdapter except OnPodListener, and are removed again by that same key.
 */
package app.pivo.android.podsdk

import android.content.Context
import app.pivo.android.podsdk.manager.PivoDeviceManager
import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.VerticalDirection
import app.pivo.android.podsdk.model.callback.OnAuthenticationListener
import app.pivo.android.podsdk.model.callback.OnBatteryListener
import app.pivo.android.podsdk.model.callback.OnBeamSoundListener
import app.pivo.android.podsdk.model.callback.OnConnectionControllerListener
import app.pivo.android.podsdk.model.callback.OnDeviceInfoListener
import app.pivo.android.podsdk.model.callback.OnDeviceStatusListener
import app.pivo.android.podsdk.model.callback.OnLEDListener
import app.pivo.android.podsdk.model.callback.OnMovementControlListener
import app.pivo.android.podsdk.model.callback.OnOTAStatusListener
import app.pivo.android.podsdk.model.callback.OnPodListener
import app.pivo.android.podsdk.model.callback.OnRemoteControllerListener
import app.pivo.android.podsdk.model.callback.RegisteredCallbackAdapter

/**
 * Holds no state of its own beyond the manager, so the connection, builder and device info are
 * read fresh from the manager on every call and always reflect its current state.
 */
class PodSdk(context: Context) : IPodSdk {
    /**
     * Built once per PodSdk from the constructor's context; every method below shares this one
     * manager.
     */
    private var controller: PivoDeviceManager = PivoDeviceManager(context)

    companion object {
        // Holds the shared instance that getInstance hands out.
        private var instance: PodSdk? = null
        // Only the context passed on the first call is used. Later calls return that same object
        // and ignore their context argument, so a second call with a different Context still gets
        // the first manager.
        fun getInstance(context: Context): PodSdk {
            if(instance == null){
                instance = PodSdk(context)
            }
            return instance!!
        }
    }
    
    /**
     * The safe call makes this a silent no-op while the connection is null: unlike the command
     * methods, onNotConnected is not called.
     */
    override fun scan() {
        controller.connection?.scan()
    }

    override fun cancelScan() {
        controller.connection?.cancelScan()
    }

    override fun disconnect() {
        controller.disconnect()
    }

    /**
     * Reports false when the manager has no connection object at all.
     */
    override fun isConnected() = controller.connection?.isConnected() ?: false

    /**
     * The target device is stored on the manager first, so it is recorded even when the connection
     * is null and nothing else happens.
     */
    override fun connectTo(device: PivoDevice) {
        controller.podDevice = device
        controller.connection?.connectTo(device)
    }

    /**
     * The interface takes vertical values first, but encodeMove receives the horizontal speed and
     * degree first and the direction last; keep this order if either signature changes.
     */
    override fun move(
        direction: MixedDirection,
        verticalSpeed: Speed,
        verticalDegree: Int,
        horizontalSpeed: Speed,
        horizontalDegree: Int
    ) {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else {
            val bytes = commandBuilder.encodeMove(horizontalSpeed, horizontalDegree, verticalSpeed, verticalDegree, direction)
            if (bytes != null) controller.connection?.write(bytes)
        }
    }

    /**
     * Sends only a status request through the manager; resetHorizontalPosition does exactly the
     * same.
     */
    override fun resetPosition() {
        controller.requestStatus()
    }

    /**
     * Same guard-encode-write path as move; a null encoding is dropped without any callback.
     */
    override fun moveVertically(direction: VerticalDirection, degree: Int, speed: Speed) {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else {
            val bytes = commandBuilder.encodeVerticalMove(direction, speed, degree)
            if (bytes != null) controller.connection?.write(bytes)
        }
    }

    /**
     * Building and writing the bytes, including any not-connected handling, is left to
     * controller.move rather than done here.
     */
    override fun moveHorizontally(direction: HorizontalDirection, degree: Int, speed: Speed) {
        controller.move(direction, speed, degree)
    }

    /**
     * Shares the moveHorizontally path but always passes 0 as the degree.
     */
    override fun moveHorizontallyContinuously(direction: HorizontalDirection, speed: Speed) {
        controller.move(direction, speed, 0)
    }

    /**
     * Returns the one-element array [0] in three cases: no builder (after onNotConnected), no
     * cached deviceInfo, or a null encoder result. Callers cannot tell these apart from the array
     * alone. The speeds depend on deviceInfo.pivoCategory.version, so device info must already be
     * cached.
     */
    override fun getHorizontalSpeedsInSecPerRound(): IntArray {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
            return intArrayOf(0)
        }
        val deviceInfo = controller.deviceInfo
        val speeds = if (deviceInfo == null) null
        else commandBuilder.encodeHorizontalSpeeds(deviceInfo.pivoCategory.version)
        return speeds ?: intArrayOf(0)
    }

    /**
     * encodeStop gives non-null bytes, so they are written without a null check.
     */
    override fun stop() {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else {
            controller.connection?.write(commandBuilder.encodeStop())
        }
    }

    /**
     * Returns whatever the manager has cached, which is null until device info has been received.
     */
    override fun getDeviceInfo(): DeviceInfo? {
        return controller.deviceInfo
    }

    /**
     * Delegates entirely to the manager, with no builder check here.
     */
    override fun requestDeviceInfo() {
        controller.requestDeviceInfo()
    }

    /**
     * The reply is not returned here; this only writes the request.
     */
    override fun requestMacAddress() {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else {
            controller.connection?.write(commandBuilder.encodeMacAddress())
        }
    }

    /**
     * Delegates to the manager like requestDeviceInfo.
     */
    override fun requestSerialNumber() {
        controller.requestSerialNumber()
    }

    override fun requestBattery() {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else {
            controller.connection?.write(commandBuilder.encodeBatteryRequest())
        }
    }

    /**
     * With no builder, nothing is written and onNotConnected is not called, because the safe call
     * turns the whole encoding into null.
     */
    override fun changeName(name: String) {
        val bytes = controller.commandBuilder?.encodeName(name)
        if (bytes != null) controller.connection?.write(bytes)
    }

    override fun setSpeedForVertical(speed: Speed) {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else {
            val bytes = commandBuilder.encodeVerticalSpeed(speed)
            if (bytes != null) controller.connection?.write(bytes)
        }
    }

    /**
     * Also needs cached deviceInfo for its version; when deviceInfo is null the call ends
     * silently, with no write and no onNotConnected.
     */
    override fun setSpeedForHorizontal(speed: Speed) {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else {
            val deviceInfo = controller.deviceInfo
            if (deviceInfo != null) {
                val bytes = commandBuilder.encodeHorizontalSpeed(deviceInfo.pivoCategory.version, speed)
                if (bytes != null) controller.connection?.write(bytes)
            }
        }
    }

    /**
     * Steps run in a different order from the other commands. A null encoding returns at once
     * without onNotConnected, and onNotConnected is reached when the builder is null either before
     * encoding or at the second check.
     */
    override fun goToVerticalPosition(speed: Speed, degree: Int) {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder != null) {
            val bytes = commandBuilder.encodeVerticalPosition(speed, degree) ?: return
            // The builder is checked again before the command is written
            if (controller.commandBuilder != null) {
                controller.connection?.write(bytes)
                return
            }
        }
        controller.onNotConnected()
    }

    /**
     * The method name differs in case from goToVerticalPosition but it follows the usual
     * guard-encode-write path.
     */
    override fun gotoHorizontalPosition(speed: Speed, degree: Int) {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else {
            val bytes = commandBuilder.encodeHorizontalPosition(speed, degree)
            if (bytes != null) controller.connection?.write(bytes)
        }
    }

    /**
     * Identical to resetPosition: both only request status.
     */
    override fun resetHorizontalPosition() {
        controller.requestStatus()
    }

    /**
     * Returns Unit; the position is not read here, only the request bytes are written.
     */
    override fun getVerticalPosition() {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else {
            val bytes = commandBuilder.encodeVerticalPositionRequest()
            if (bytes != null) controller.connection?.write(bytes)
        }
    }

    /**
     * Horizontal counterpart of getVerticalPosition, with the same null-encoding rule.
     */
    override fun getHorizontalPosition() {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else {
            val bytes = commandBuilder.encodeHorizontalPositionRequest()
            if (bytes != null) controller.connection?.write(bytes)
        }
    }

    /**
     * Writes only a request for the LED state.
     */
    override fun getCurrentLEDColors() {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else {
            val bytes = commandBuilder.encodeLedRequest()
            if (bytes != null) controller.connection?.write(bytes)
        }
    }

    /**
     * Passes the color list and brightness level from CurrentLED separately to the encoder.
     */
    override fun setLEDColor(colors: CurrentLED) {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else {
            val bytes = commandBuilder.encodeLed(colors.colors, colors.brightnessLevel)
            if (bytes != null) controller.connection?.write(bytes)
        }
    }

    /**
     * encodeSound's result is written directly, with no null check.
     */
    override fun makeSound(sound: SoundType) {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else {
            controller.connection?.write(commandBuilder.encodeSound(sound))
        }
    }

    /**
     * The seconds value goes to the encoder unchecked; any range limits are the encoder's.
     */
    override fun setConnectionTimeout(timeInSecond: Int) {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else {
            controller.connection?.write(commandBuilder.encodeConnectionTimeout(timeInSecond))
        }
    }

    /**
     * The same flag encoder pattern is used for enableNotifier below.
     */
    override fun enableRemoteController(enabled: Boolean) {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else {
            controller.connection?.write(commandBuilder.encodeRemoteController(enabled))
        }
    }

    override fun enableNotifier(enabled: Boolean) {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else {
            controller.connection?.write(commandBuilder.encodeNotifier(enabled))
        }
    }

    /**
     * Pairing start and cancel are one-shot writes with no result returned here.
     */
    override fun startPairing() {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else {
            controller.connection?.write(commandBuilder.encodePairing())
        }
    }

    override fun cancelPairing() {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else {
            controller.connection?.write(commandBuilder.encodeCancelPairing())
        }
    }

    /**
     * The level must lie in 0..11 inclusive. For example, level 12 or -1 passes the builder check
     * but is then dropped with no write and no callback.
     */
    override fun runLightPreset(patternType: LightPatternType, level: Int) {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else if (level in 0..11) {
            val bytes = commandBuilder.encodeLightPreset(patternType, level)
            if (bytes != null) controller.connection?.write(bytes)
        }
    }

    /**
     * Stops a preset with the usual guard and null check.
     */
    override fun stopLightPreset() {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else {
            val bytes = commandBuilder.encodeStopLightPreset()
            if (bytes != null) controller.connection?.write(bytes)
        }
    }

    /**
     * An empty firmware array is ignored silently. Otherwise the packet size and firmware bytes
     * are stored on the manager before the start command is written, because the start command
     * itself carries neither.
     */
    override fun upgradeFirmware(bytes: ByteArray, otaPacketSize: Int) {
        val commandBuilder = controller.commandBuilder
        if (commandBuilder == null) {
            controller.onNotConnected()
        } else if (bytes.isNotEmpty()) {
            controller.otaPacketSize = otaPacketSize
            controller.firmwareData = bytes
            controller.connection?.write(commandBuilder.encodeOtaStart())
        }
    }

    /**
     * Skips the builder check entirely: it sets ready to true, sets closed to the given flag, then
     * asks the manager to send the category.
     */
    override fun authenticatePod(wrongAuthentication: Boolean) {
        controller.ready = true
        controller.closed = wrongAuthentication
        controller.sendCategory()
    }

    /**
     * OnPodListener is stored as its own value. Because the map is keyed by listener, registering
     * the same object twice replaces the earlier entry.
     */
    override fun registerOnPodListener(listener: OnPodListener) {
        controller.listeners[listener] = listener
    }

    /**
     * Wrapped in an adapter but keyed by the original listener, so unregistering needs the same
     * object that was registered.
     */
    override fun registerBatteryListener(listener: OnBatteryListener) {
        controller.listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerConnectivityListener(listener: OnConnectionControllerListener) {
        controller.listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerDeviceInfoListener(listener: OnDeviceInfoListener) {
        controller.listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerBeamSoundListener(listener: OnBeamSoundListener) {
        controller.listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerOnLEDListener(listener: OnLEDListener) {
        controller.listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerDeviceStatusListener(listener: OnDeviceStatusListener) {
        controller.listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerOTAUpdateListener(listener: OnOTAStatusListener) {
        controller.listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerMovementListener(listener: OnMovementControlListener) {
        controller.listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerRemoteControllerListener(listener: OnRemoteControllerListener) {
        controller.listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    /**
     * Removes by the original key; removing a listener that was never registered leaves the map
     * unchanged.
     */
    override fun unregisterConnectivityListener(listener: OnConnectionControllerListener) {
        controller.listeners.remove(listener)
    }

    override fun unregisterRemoteControllerListener(listener: OnRemoteControllerListener) {
        controller.listeners.remove(listener)
    }

    override fun unregisterMovementListener(listener: OnMovementControlListener) {
        controller.listeners.remove(listener)
    }

    override fun unregisterOTAUpdateListener(listener: OnOTAStatusListener) {
        controller.listeners.remove(listener)
    }

    override fun unregisterDeviceInfoListener(listener: OnDeviceInfoListener) {
        controller.listeners.remove(listener)
    }

    override fun unregisterOnPodListener(listener: OnPodListener) {
        controller.listeners.remove(listener)
    }

    override fun unregisterBeamSoundListener(listener: OnBeamSoundListener) {
        controller.listeners.remove(listener)
    }

    override fun unregisterOnLEDListener(listener: OnLEDListener) {
        controller.listeners.remove(listener)
    }

    override fun unregisterDeviceStatusListener(listener: OnDeviceStatusListener) {
        controller.listeners.remove(listener)
    }

    override fun unregisterBatteryListener(listener: OnBatteryListener) {
        controller.listeners.remove(listener)
    }

    /**
     * Authentication callbacks use the same adapter-and-key scheme as the other typed listeners.
     */
    override fun registerAuthenticationListener(listener: OnAuthenticationListener) {
        controller.listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    /**
     * Removal mirrors registerAuthenticationListener by using the caller's listener as the key.
     */
    override fun unregisterAuthenticationListener(listener: OnAuthenticationListener) {
        controller.listeners.remove(listener)
    }

}
