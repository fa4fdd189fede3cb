/*
 * The README's example: what an app does with PodSdk, run under Robolectric. The stand-in pod
 * (stubs/StandInPod.kt, not the product) plays the pod's part; the real PodSdk,
 * PivoDeviceManager and BlePodConnection do all the work.
 * Run: mvn -B -q test -Dtest=PodSdkExample
 */
package example

import app.pivo.android.podsdk.PodSdk
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.podsdk.model.PivoEvent
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.callback.OnPodListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInHost
import stubs.StandInPod

@RunWith(RobolectricTestRunner::class)
class PodSdkExample {

    private var printed = 0

    @Test
    fun run() {
        val sdk = PodSdk(StandInHost.prepare())
        var found: PivoDevice? = null
        var connected = false
        var disconnected = false
        val heard = mutableListOf<PivoEvent>()
        sdk.registerOnPodListener(object : OnPodListener {
            override fun onDiscovered(device: PivoDevice) {
                if (found == null) println("found: $device")
                found = device
            }
            override fun onConnected() {
                println("onConnected, device info: ${sdk.getDeviceInfo()}")
                connected = true
            }
            override fun onConnectionFailed() {
                println("onConnectionFailed (disconnected)")
                disconnected = true
            }
            override fun onEvent(event: PivoEvent) {
                println("heard: $event")
                heard += event
            }
        })

        val pod = StandInPod(PivoDeviceType.POD_MAX, "Pod Max", "AA:BB:CC:DD:EE:FF")
        pod.advertise()
        sdk.scan()
        StandInHost.await { found != null }
        sdk.connectTo(found!!)

        // The pod's part: answer the device-info request (module 0x42, type 0x01, version 7 at index 7).
        StandInHost.await { pod.written.isNotEmpty() }
        printWrites(pod)
        pod.notify(byteArrayOf(0x05, 0xAF.toByte(), 0x00, 0x42, 0x01, 0x00, 0x00, 0x07))
        StandInHost.await { connected }

        sdk.moveHorizontally(HorizontalDirection.LEFT, 90, Speed(30))
        sdk.requestBattery()
        StandInHost.await { pod.written.size == 3 }
        printWrites(pod)

        // The pod's part: the battery reply (module 0x42, type 0x03, level 80 at index 6).
        pod.notify(byteArrayOf(0x05, 0xAF.toByte(), 0x00, 0x42, 0x03, 0x00, 80, 0x00))
        StandInHost.await { heard.any { it is PivoEvent.BatteryEvent } }

        sdk.disconnect()
        StandInHost.await { disconnected && pod.gatt?.let { org.robolectric.Shadows.shadowOf(it).isClosed } != false }
    }

    private fun printWrites(pod: StandInPod) {
        pod.written.drop(printed).forEach { frame ->
            println("pod received: " + frame.joinToString(" ") { String.format("%02X", it) })
        }
        printed = pod.written.size
    }
}
