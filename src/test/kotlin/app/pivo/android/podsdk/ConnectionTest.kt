package app.pivo.android.podsdk

import android.bluetooth.BluetoothManager
import app.pivo.android.podsdk.model.Battery
import app.pivo.android.podsdk.model.ConnectionTimeOut
import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.Notifier
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.podsdk.model.PivoEvent
import app.pivo.android.podsdk.model.PodModel
import app.pivo.android.podsdk.model.RemoteConButton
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
import app.pivo.android.podsdk.model.callback.OnRemoteControllerListener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInHost

@RunWith(RobolectricTestRunner::class)
class ConnectionTest : PodHarness() {

    @Test
    fun scanFindsThePodAndCancelScanStopsIt() {
        start(PivoDeviceType.POD)
        assertEquals(PivoDevice("Pod", "AA:BB:CC:DD:EE:00"), heard.all.first { it is PivoDevice })
        sdk.cancelScan()
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
        // Cancelling is checked on the shadow scanner, which must have no active scans left.
        await { shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty() }
        shadowOf(adapter).setEnabled(false)
        // With the adapter off, the failure is heard before scan returns, since it is checked
        // without waiting.
        sdk.scan()
        assertEquals(Heard.FAILED, heard.all.last())
        shadowOf(adapter).setEnabled(true)
        // Clearing the record makes the rediscovered device prove that the second scan found it.
        heard.all.clear()
        sdk.scan()
        await { PivoDevice("Pod", "AA:BB:CC:DD:EE:00") in heard.all }
    }

    @Test
    fun connectsToOldPodOnceItHasAnsweredItsDeviceInfo() {
        start(PivoDeviceType.POD)
        await { pod.written.isNotEmpty() }
        // The old pod's first write is its device-info request, type 3, padded with three zero
        // values.
        assertArrayEquals(old(3, 0, 0, 0), pod.written.first())
        // Until the pod answers, the connection isn't reported.
        assertFalse(Heard.CONNECTED in heard.all)
        pod.notify(old(3, 0x10, 0x01, 5))
        await { Heard.CONNECTED in heard.all }
        assertEquals(DeviceInfo(PivoDeviceCategory.PivoPod(5, PodModel.RED)), sdk.getDeviceInfo())
        assertTrue(sdk.isConnected())
        // A later device-info reply is heard as an event but must not report a second connection.
        sdk.requestDeviceInfo()
        reply<PivoEvent.DeviceInfoEvent>(old(3, 0x10, 0x01, 5))
        assertEquals(1, heard.all.count { it == Heard.CONNECTED })
        // Heard counts onConnected and onEvent calls made off the main looper, and there must be
        // none.
        assertEquals(0, heard.offMain)
    }

    @Test
    fun connectsToModulePod() {
        connectModule()
        // The reply module(0x42, 0x01, 0, 7) gives PivoPodX(7).
        assertArrayEquals(module(0x42, 0x01, 0, 0), pod.written.first())
        assertEquals(DeviceInfo(PivoDeviceCategory.PivoPodX(7)), sdk.getDeviceInfo())
    }

    @Test
    fun remoteIsConnectedAtOnce() {
        start(PivoDeviceType.POD_REMOTE)
        await { Heard.CONNECTED in heard.all }
        assertTrue(sdk.isConnected())
        // The remote needs no device-info request, so nothing is written.
        assertTrue(pod.written.isEmpty())
    }

    @Test
    fun disconnectReportsTheLinkLost() {
        connectModule()
        // A requested disconnect is reported through onConnectionFailed, and the device info is
        // cleared to null.
        sdk.disconnect()
        await { Heard.FAILED in heard.all }
        await { !sdk.isConnected() }
        assertEquals(null, sdk.getDeviceInfo())
    }

    @Test
    fun commandsWithoutConnectionAreReported() {
        // A new PodSdk that never scans or connects.
        sdk = PodSdk(StandInHost.prepare())
        sdk.registerOnPodListener(heard)
        val commands = listOf<() -> Unit>(
            { sdk.stop() }, { sdk.requestBattery() }, { sdk.requestDeviceInfo() },
            { sdk.moveHorizontally(HorizontalDirection.LEFT, 90, Speed(30)) }, { sdk.resetPosition() },
            { sdk.moveVertically(VerticalDirection.UP, 10, Speed(20)) }, { sdk.goToVerticalPosition(Speed(20), 10) },
            { sdk.makeSound(SoundType.ON) }, { sdk.upgradeFirmware(ByteArray(4), 128) },
            { assertArrayEquals(intArrayOf(0), sdk.getHorizontalSpeedsInSecPerRound()) }
        )
        // Each command must add exactly one failure, and the speed list still comes back as
        // intArrayOf(0).
        commands.forEachIndexed { index, command ->
            command()
            assertEquals(index + 1, heard.all.count { it == Heard.FAILED })
        }
    }

    @Test
    fun eachListenerHearsOnlyItsOwnEventsUntilUnregistered() {
        connectModule()
        val got = mutableListOf<String>()
        // Each listener overrides one callback and records its own name, so a wrong routing shows
        // up as a different name.
        val battery = object : OnBatteryListener { override fun onBatteryChanged(battery: Battery) { got += "battery" } }
        val info = object : OnDeviceInfoListener { override fun onNameChanged(name: app.pivo.android.podsdk.model.Name) { got += "info" } }
        val connectivity = object : OnConnectionControllerListener {
            override fun onConnectionTimeOutChanged(timeOut: ConnectionTimeOut) { got += "connectivity" }
        }
        val sound = object : OnBeamSoundListener { override fun onSoundReceived(sound: app.pivo.android.podsdk.model.Sound) { got += "sound" } }
        val led = object : OnLEDListener { override fun onLightPresetStopped() { got += "led" } }
        val status = object : OnDeviceStatusListener { override fun onNotifierChanged(notifier: Notifier) { got += "status" } }
        val ota = object : OnOTAStatusListener {
            override fun onFirmwareUpdateStatus(status: sdk.pod.internal.core.update.FirmwareUpdateStatus) { got += "ota" }
        }
        val movement = object : OnMovementControlListener { override fun onStop() { got += "movement" } }
        val remote = object : OnRemoteControllerListener { override fun onRemoteButton(button: RemoteConButton) { got += "remote" } }
        val auth = object : OnAuthenticationListener {
            override fun onAuthentication(reply: sdk.pod.internal.core.auth.AuthReply) { got += "auth" }
        }
        sdk.registerBatteryListener(battery); sdk.registerDeviceInfoListener(info)
        sdk.registerConnectivityListener(connectivity); sdk.registerBeamSoundListener(sound)
        sdk.registerOnLEDListener(led); sdk.registerDeviceStatusListener(status)
        sdk.registerOTAUpdateListener(ota); sdk.registerMovementListener(movement)
        sdk.registerRemoteControllerListener(remote); sdk.registerAuthenticationListener(auth)
        // Each reply frame is paired with the name of the one listener that must hear it. The
        // "info" frame is a name change of one character.
        val replies = listOf(
            "battery" to module(0x42, 0x03, 80, 0), "info" to module(0x49, 0x7F, 'P'.code),
            "connectivity" to module(0x42, 0x02, 6, 0), "sound" to module(0x42, 0x04, 0xB0, 0),
            "led" to module(0x4C, 0x20, 0, 0), "status" to module(0x4D, 0xF1, 0xA1, 0),
            "ota" to bytes(0x55, 0x8A, 0x00, 0, 0, 0, 0, 0), "movement" to module(0x4D, 0x00, 0, 0),
            "remote" to bytes(0, 0, 0x05, 0x00, 0x00, 0x0A), "auth" to module(0x42, 0x6F, 0x03, 0x01, *IntArray(8))
        )
        // Each frame must reach exactly one typed listener, the one paired with it.
        for ((kind, frame) in replies) {
            got.clear()
            reply<PivoEvent>(frame)
            assertEquals(listOf(kind), got)
        }
        sdk.unregisterBatteryListener(battery); sdk.unregisterDeviceInfoListener(info)
        sdk.unregisterConnectivityListener(connectivity); sdk.unregisterBeamSoundListener(sound)
        sdk.unregisterOnLEDListener(led); sdk.unregisterDeviceStatusListener(status)
        sdk.unregisterOTAUpdateListener(ota); sdk.unregisterMovementListener(movement)
        sdk.unregisterRemoteControllerListener(remote); sdk.unregisterAuthenticationListener(auth)
        got.clear()
        // Once unregistered, none of the typed listeners hear anything.
        replies.forEach { reply<PivoEvent>(it.second) }
        assertEquals(emptyList<String>(), got)
        sdk.unregisterOnPodListener(heard)
        // After heard is unregistered, this stop frame must not be counted, and the 200 ms wait
        // gives any late event time to arrive.
        pod.notify(module(0x4D, 0x00, 0, 0))
        StandInHost.await(200) { false }
        // The expected count is one, plus two per reply frame, since every frame was sent twice.
        assertEquals(1 + replies.size * 2, heard.all.count { it is PivoEvent })
    }
}
