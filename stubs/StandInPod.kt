/*
 * STAND-IN, not the product: the pod is a device and is not rebuilt here. This plays a pod over
 * Robolectric's own Bluetooth shadows so that the real BlePodConnection and RxAndroidBle run
 * unchanged: it advertises the pod's service, accepts the connection, offers the service with its
 * write and notify characteristics (UUIDs from app.pod.uuid.PodUUIDs), records every frame
 * written to it and sends the notification frames its caller hands it. It answers nothing by
 * itself. StandInHost does the host's part that a real app gets from its manifest and its user.
 */
package stubs

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageInfo
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pod.uuid.PodUUIDs
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.UUID

class StandInPod(type: PivoDeviceType, name: String, private val macAddress: String) {

    private val uuids = PodUUIDs.uuidMap.values.first { it.podType == type }
    private val manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!
    private val device = manager.adapter.getRemoteDevice(macAddress)
    private val notifyCharacteristic = BluetoothGattCharacteristic(
        uuids.notificationUUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ
    ).apply {
        addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val service = BluetoothGattService(uuids.serviceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(
            uuids.writeUUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE
        ))
        addCharacteristic(notifyCharacteristic)
    }
    private val frames = Collections.synchronizedList(mutableListOf<ByteArray>())

    @Volatile
    var gatt: BluetoothGatt? = null
        private set
    private var appCallback: BluetoothGattCallback? = null

    /** Every frame written to the write characteristic, in order. */
    val written: List<ByteArray> get() = synchronized(frames) { frames.toList() }

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    /** Shows the pod to scans started later and to those running now. */
    fun advertise() {
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(manager.adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.scanCallbacks.toList().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Sends one notification frame, as the pod would. */
    fun notify(frame: ByteArray) {
        notifyCharacteristic.value = frame
        appCallback!!.onCharacteristicChanged(gatt!!, notifyCharacteristic, frame)
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        appCallback = app
        shadow.setGattCallback(Recorder(app))
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notifyCharacteristic)
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device)
        this.gatt = gatt
        shadow.notifyConnection(macAddress)
    }

    // The service UUID as a 16-bit list where it is one, else as a 128-bit list.
    private fun advertisement(): ByteArray {
        val uuid = uuids.serviceUUID
        val short = uuid.toString().endsWith(BASE_UUID_TAIL)
        val list = ByteBuffer.allocate(if (short) 2 else 16).order(ByteOrder.LITTLE_ENDIAN)
        if (short) list.putShort((uuid.mostSignificantBits ushr 32).toShort())
        else list.putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits)
        return byteArrayOf(0x02, 0x01, 0x06, (list.capacity() + 1).toByte(), if (short) 0x03 else 0x07) + list.array()
    }

    /** Hands every callback on to the app's and records the frames written before it hears of them. */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    private inner class Recorder(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (characteristic.uuid == uuids.writeUUID) frames.add(characteristic.value.copyOf())
            app.onCharacteristicWrite(gatt, characteristic, status)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            app.onCharacteristicRead(gatt, characteristic, status)

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
            app.onCharacteristicChanged(gatt, characteristic)

        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorRead(gatt, descriptor, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(gatt, descriptor, status)

        override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) = app.onReliableWriteCompleted(gatt, status)

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, rssi, status)

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
    }

    companion object {
        private val CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val BASE_UUID_TAIL = "-0000-1000-8000-00805f9b34fb"
    }
}

/**
 * The host's part: what a real app gets from its manifest and its user (permissions granted,
 * Bluetooth and location on), and a wait that runs the main looper as the app's would run.
 */
object StandInHost {
    private val granted = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
    )

    fun prepare(): Context {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            requestedPermissions = granted
            requestedPermissionsFlags = IntArray(granted.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
            applicationInfo!!.targetSdkVersion = 35
        }
        shadowOf(app).grantPermissions(*granted)
        shadowOf(app.getSystemService(LocationManager::class.java)!!).setLocationEnabled(true)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        return app
    }

    /** Runs the main looper until the condition holds; false when it still fails after the time given. */
    fun await(millis: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(2)
        }
        return false
    }
}
