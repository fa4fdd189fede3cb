/*
 * Drives one Bluetooth LE link to a pod through RxAndroidBle. scan() looks for devices advertising
 * any service UUID in the uuids map and reports each sighting. connectTo() opens a connection,
 * discovers services and takes the first known service, whose PodUUID then supplies the
 * characteristic UUIDs for notifications and writes. The connection observable is shared and
 * replayed, so discovery, notification setup and each write reuse one link. cancelAll() tears down
 * the scan, connection subscribers and pending writes; it runs at the start of connectTo(),
 * cancelScan(), disconnect() and of scan() when no scan is running.
 */
package app.pivo.android.ble.connection

import android.bluetooth.BluetoothGattService
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PodUUID
import com.jakewharton.rx.ReplayingShare
import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.RxBleDeviceServices
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.LinkedList
import java.util.Queue
import java.util.UUID

internal class BlePodConnection(private val context: Context,
                                private val callback: ConnectionCallback,
                                private val uuids: Map<UUID, PodUUID>)
    : PodConnection {

    private val tag = BlePodConnection::class.java.simpleName

    private val disconnectSignal = PublishSubject.create<Unit>()

    /**
     * Holds one subscription per write() call, in call order; each finished write, success or
     * failure, removes and disposes the head of this queue.
     */
    private var writeQueue: Queue<Disposable?> = LinkedList<Disposable?>()
    private var client: RxBleClient? = null

    private var device: RxBleDevice? = null
    private var connectionObservable: Observable<RxBleConnection>? = null

    private var subscriptions = CompositeDisposable()
    private var scanSubscription: Disposable? = null
    private var deviceStateSubscription: Disposable? = null
    /**
     * Set by onServicesDiscovered from the uuids map and null until then; while it is null,
     * writeBytes and enableNotifications return null.
     */
    private var podUuid: PodUUID? = null

    init {
        connectClient()
    }

    private fun connectClient() {
        client = RxBleClient.create(context)
    }

    private fun writeBytes(bytes : ByteArray, connection: RxBleConnection) : SingleSource<ByteArray>? {
        return podUuid?.let { connection.writeCharacteristic(it.writeUUID, bytes) }
    }

    private fun onWriteSucceeded(@Suppress("UNUSED_PARAMETER") result: ByteArray) {
        writeQueue.poll()?.dispose()
    }

    private fun onWriteFailed(error: Throwable) {
        Log.e(tag, "onWriteFailed: $error")
        // The failed write is the oldest queued one: it leaves the queue as a success would.
        writeQueue.poll()?.dispose()
        callback.onConnectionFailed()
    }

    private fun connectDevice(macAddress: String) {
        // client is assigned in init, so the !! holds here; the state subscription only logs
        // changes and swallows its errors.
        device = client!!.getBleDevice(macAddress)
        deviceStateSubscription = device?.observeConnectionStateChanges()
                ?.subscribe(
                        { this.logConnectionState(it) },
                        { this.ignoreError(it) })
    }

    private fun logConnectionState(it: RxBleConnection.RxBleConnectionState) {
        Log.e(tag, "connection: $it")
    }

    private fun ignoreError(@Suppress("UNUSED_PARAMETER") throwable: Throwable) = Unit

    private fun cancelAll() {
        scanSubscription?.dispose()
        scanSubscription = null

        subscriptions.dispose()
        // A disposed CompositeDisposable also disposes anything added to it later, so a fresh one
        // is needed for the next connection's subscriptions.
        subscriptions = CompositeDisposable()

        writeQueue.forEach { it?.dispose() }
        writeQueue = LinkedList<Disposable?>()

        deviceStateSubscription?.dispose()
    }

    private fun startScan() {
        val scanSettings = ScanSettings.Builder()
                .build()

        val filters = mutableListOf<ScanFilter>()
        // One filter per known pod type, so a device advertising any one of these service UUIDs is
        // reported.
        uuids.forEach {
            filters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid(it.value.serviceUUID)).build())
        }

        scanSubscription = client!!.scanBleDevices(scanSettings, *filters.toTypedArray())
                ?.subscribe({this.onScanResult(it)}, {this.onScanError(it)})
    }

    private fun onScanError(@Suppress("UNUSED_PARAMETER") error: Throwable) {
        Log.e(tag, "NotFound")
        callback.onConnectionFailed()
    }

    private fun onScanResult(result: ScanResult?) {
        if (result != null && result.bleDevice != null) {
            // A device with no advertised name is reported with an empty name.
            callback.onDeviceDiscovered(PivoDevice(result.bleDevice.name ?: "", result.bleDevice.macAddress))
        }
    }


    private fun establish() {
        // autoConnect false asks for a direct connection; ReplayingShare hands the same
        // RxBleConnection to later subscribers in subscribeNotifications and write instead of
        // opening another one.
        connectionObservable = device?.establishConnection(false)
                ?.takeUntil(disconnectSignal)
                ?.compose(ReplayingShare.instance())

        // Services are discovered on each emitted connection and the result is delivered on the
        // main thread; the subscription goes into subscriptions so cancelAll ends it.
        connectionObservable?.flatMapSingle { this.discoverServices(it)}
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnSubscribe { this.onDiscoveryProgress(it) }
                ?.subscribe({this.onServicesDiscovered(it) }, { this.onConnectError(it) })
                ?.let { subscriptions.add(it) }
    }

    private fun onConnectError(@Suppress("UNUSED_PARAMETER") it: Throwable) {
        callback.onConnectionFailed()
    }

    private fun discoverServices(connection: RxBleConnection): SingleSource<RxBleDeviceServices> =
            connection.discoverServices()

    private fun onDiscoveryProgress(@Suppress("UNUSED_PARAMETER") disposable: Disposable) {
        Log.d(tag, "onProgress")
    }

    private fun onServicesDiscovered(services: RxBleDeviceServices) {
        // first service whose UUID belongs to a known pod type
        var result: BluetoothGattService? = null
        for (service in services.bluetoothGattServices) {
            if (uuids.containsKey(service.uuid)) {
                result = service
                podUuid = uuids[service.uuid]
                break
            }
        }

        // Without a known service the pod type cannot be told, so the connection is reported as
        // failed.
        if (result == null || result.uuid == null) {
            callback.onConnectionFailed()
        } else {
            subscribeNotifications()
        }
    }

    private fun subscribeNotifications() {
        // If the state is not CONNECTED at this moment, notifications are not set up and no
        // callback follows.
        if (isConnected()) {
            // setupNotification emits an inner observable once setup completes; doOnNext reports
            // that moment, then the second flatMap flattens the inner stream into single byte
            // arrays.
            connectionObservable
                    ?.flatMap { this.enableNotifications(it)}
                    ?.doOnNext { this.onNotificationSetupDone(it) }
                    ?.flatMap { this.passThrough(it) }
                    ?.subscribe(
                            { this.onNotificationReceived(it) },
                            { this.onNotificationSetupFailed(it) })
                    ?.let { subscriptions.add(it) }
        }
    }

    private fun onNotificationSetupFailed(it: Throwable) {
        Log.e(tag, "onNotificationSetup failed: $it")
    }

    private fun onNotificationReceived(it: ByteArray?) {
        // Null payloads are dropped, not forwarded.
        it?.let {
            callback.onNotificationReceived(it)
        }
    }

    private fun <T> passThrough(it: Observable<T>): ObservableSource<T> = it

    private fun enableNotifications(connection: RxBleConnection): ObservableSource<Observable<ByteArray>>? {
        val notificationSetupMode = NotificationSetupMode.QUICK_SETUP

        return podUuid?.let { connection.setupNotification(it.notificationUUID, notificationSetupMode) }
    }

    private fun onNotificationSetupDone(@Suppress("UNUSED_PARAMETER") observable: Observable<out Any>) {
        if (podUuid == null) {
            callback.onConnectionFailed()
        } else {
            // The pod type is known once notifications are ready, so a scan that is still running
            // is stopped.
            callback.onPodTypeDetected(podUuid!!.podType)
            scanSubscription?.dispose()
            scanSubscription = null
        }
    }

    override fun scan() {
        // Does nothing while a scan is already running. A scan that ended in an error is disposed.
        if (scanSubscription?.isDisposed == false) {
            return
        }
        // cancelAll also drops any current connection and pending writes, so a new scan starts
        // from nothing.
        cancelAll()
        startScan()
    }

    override fun connectTo(device: PivoDevice) {
        cancelAll()
        connectDevice(device.macAddress)
        establish()
    }

    /**
     * False when no device was chosen; otherwise it needs both the live CONNECTED state and a
     * connection observable from establish().
     */
    override fun isConnected() = device?.let {
        it.connectionState == RxBleConnection.RxBleConnectionState.CONNECTED &&
                connectionObservable != null
    } ?: false

    override fun cancelScan() {
        cancelAll()
    }

    override fun disconnect() {
        cancelAll()

        // A deliberate disconnect goes through the same failure callback as a lost or refused
        // connection.
        callback.onConnectionFailed()
    }

    override fun write(bytes: ByteArray) {
        val string = StringBuilder(bytes.size)
        // Each byte is logged as two hex digits and a space, e.g. bytes 0x05 and -1 give "05 FF ".
        bytes.forEach { string.append(String.format("%02X ", it)) }
        Log.e(tag, "Send command: $string")
        if (isConnected()) {
            // Each call subscribes separately to the shared connection; its disposable stays
            // queued until the write completes.
            val writing = connectionObservable
                ?.flatMapSingle { this.writeBytes(bytes, it) }
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ this.onWriteSucceeded(it) }, { this.onWriteFailed(it) })
            writeQueue.add(writing)
        } else {
            // While not connected the bytes are not kept for later; only failure is reported.
            callback.onConnectionFailed()
        }
    }
}
