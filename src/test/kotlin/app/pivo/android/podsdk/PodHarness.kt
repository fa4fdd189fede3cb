package app.pivo.android.podsdk

import android.os.Looper
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.podsdk.model.PivoEvent
import app.pivo.android.podsdk.model.callback.OnPodListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.StandInHost
import stubs.StandInPod
import java.util.concurrent.CopyOnWriteArrayList

/** Hears everything, and whether it came on the main thread. */
class Heard : OnPodListener {
    val all = CopyOnWriteArrayList<Any>()
    var offMain = 0

    private fun add(item: Any) {
        if (Looper.myLooper() != Looper.getMainLooper()) offMain++
        all += item
    }

    override fun onDiscovered(device: PivoDevice) { all += device }
    override fun onConnected() = add(CONNECTED)
    override fun onConnectionFailed() { all += FAILED }
    override fun onEvent(event: PivoEvent) = add(event)

    companion object {
        const val CONNECTED = "connected"
        const val FAILED = "failed"
    }
}

fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

/** A module pod's reply: header, module at 3, type at 4, values from 6. */
fun module(module: Int, type: Int, vararg values: Int) = bytes(0x05, 0xAF, 0x00, module, type, 0x00, *values)

/** The old pod's reply: header, type at 2, values from 3. */
fun old(type: Int, vararg values: Int) = bytes(0x05, 0xAF, type, *values)

/**
 * A new PodSdk per test over the stand-in pod: scan, connect and answer the device-info request.
 */
abstract class PodHarness {
    lateinit var sdk: PodSdk
    lateinit var pod: StandInPod
    val heard = Heard()

    fun await(condition: () -> Boolean) = assertTrue(StandInHost.await(condition = condition))

    fun start(type: PivoDeviceType) {
        sdk = PodSdk(StandInHost.prepare())
        sdk.registerOnPodListener(heard)
        val device = PivoDevice("Pod", "AA:BB:CC:DD:EE:0${type.ordinal}")
        pod = StandInPod(type, device.name, device.macAddress)
        pod.advertise()
        heard.all.clear()
        sdk.scan()
        await { device in heard.all }
        sdk.connectTo(device)
    }

    /** Connects and answers the device-info request with the given reply. */
    fun connect(type: PivoDeviceType, info: ByteArray) {
        start(type)
        await { pod.written.isNotEmpty() }
        pod.notify(info)
        await { Heard.CONNECTED in heard.all }
    }

    fun connectOld() = connect(PivoDeviceType.POD, old(3, 0x10, 0x01, 5))

    fun connectModule() = connect(PivoDeviceType.POD_MAX, module(0x42, 0x01, 0, 7))

    /** Sends a command and returns the frame the pod received for it. */
    fun sent(command: () -> Unit): ByteArray {
        val before = pod.written.size
        command()
        await { pod.written.size > before }
        return pod.written.last()
    }

    /** The command's frame sent back by the pod, and the event the listener heard for it. */
    fun echo(command: () -> Unit): PivoEvent = reply(sent(command))

    fun echoes(vararg cases: Pair<() -> Unit, PivoEvent>) = cases.forEach { (command, event) -> assertEquals(event, echo(command)) }

    /** Commands the pod has no such command for write nothing and report nothing. */
    fun writeNothing(vararg commands: () -> Unit) {
        val before = pod.written.size
        commands.forEach { it() }
        sent { sdk.stop() }
        assertEquals(before + 1, pod.written.size)
        assertFalse(Heard.FAILED in heard.all)
    }

    /** The pod's reply, and the first event the listener heard after it. */
    inline fun <reified T> reply(frame: ByteArray): T {
        val before = heard.all.size
        pod.notify(frame)
        await { heard.all.drop(before).any { it is T } }
        return heard.all.drop(before).first { it is T } as T
    }

    @After
    fun hangUp() {
        if (!::pod.isInitialized) return
        sdk.disconnect()
        await { pod.gatt?.let { shadowOf(it).isClosed } ?: true }
    }
}
