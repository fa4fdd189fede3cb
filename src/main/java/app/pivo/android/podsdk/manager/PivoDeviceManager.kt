/*
 * Connects to a POD over BLE and turns its callbacks and the app's requests into encoded commands
 * and parsed events. The connection callback set up in init drives the state. A detected device
 * type picks the command encoder and, when a device is known, the event parser. Each notification
 * is parsed and handed to the main thread together with its raw bytes. Request methods need the
 * encoder and report a connection failure to every listener when it is missing. Session data is
 * encoded with the session key and may start a repeating background task. Listeners are kept in
 * one map, keyed by the object the app registered.
 */
package app.pivo.android.podsdk.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.pivo.android.ble.connection.BlePodConnection
import app.pivo.android.ble.connection.ConnectionCallback
import app.pivo.android.ble.connection.PodConnection
import pod.sdk.android.core.protocol.command.CommandEncoder
import pod.sdk.android.core.protocol.command.builder.AltCommandBuilder
import pod.sdk.android.core.protocol.command.builder.BaseCommandBuilder
import pod.sdk.android.core.protocol.command.builder.VariantCommandBuilder
import sdk.pod.internal.core.protocol.reply.EventParser
import app.pod.uuid.PodUUIDs
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.podsdk.model.PivoEvent
import app.pivo.android.podsdk.model.Speed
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
import app.pivo.android.podsdk.model.callback.OnPodRegisteredListener
import app.pivo.android.podsdk.model.callback.OnRemoteControllerListener
import app.pivo.android.podsdk.model.callback.RegisteredCallbackAdapter
import app.pivo.android.podsdk.parser.DeviceReplyParser
import app.pivo.android.podsdk.parser.AccessoryEventParser
import device.sdk.core.internal.connection.event.parser.ReplyEventParser
import app.codec.timing.delayedRepeat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import java.util.concurrent.ConcurrentHashMap

/**
 * Manages communication with a connected POD device.
 * <p>
 * This class is responsible for:
 * <ul>
 *     <li>Receiving connection and notification callbacks from the device connection.</li>
 *     <li>Building and sending commands to the POD.</li>
 *     <li>Parsing device notifications via {@link EventParser} and dispatching results.</li>
 *     <li>Providing device info, serial number, movement and status requests.</li>
 * </ul>
 * <p>
 * The manager also notifies registered {@link OnPodListener} and related callbacks
 * about discovery, connection and connection failures.
 */
class PivoDeviceManager(context: Context) : OnPodRegisteredListener {

    // 监听器列表
    internal val listeners: MutableMap<Any, OnPodListener> = ConcurrentHashMap()

    // 设备连接实现
    internal var connection: PodConnection?= null

    // POD 类别
    private var podType: PivoDeviceType = PivoDeviceType.POD
    /**
     * switchPodType builds an event parser only while this is non-null, and handleConnectionFailed
     * clears it.
     */
    internal var podDevice: PivoDevice? = null

    // 当前会话的密钥
    internal var sessionKey: ByteArray? = null

    // POD 基础设备信息
    internal var deviceInfo:DeviceInfo?= null

    internal var ready = false

    internal var commandBuilder: CommandEncoder? = null
    /**
     * Stays null until switchPodType runs with podDevice set, and handleConnectionFailed resets it
     * to null.
     */
    private var eventParser: EventParser? = null

    // 轮询会话相关
    private var polling = false
    internal var closed = false
    private var pollingJob: Deferred<Unit>? = null
    /**
     * Written at the start of every sendSessionData call, before the encoder and key checks, so it
     * holds the payload even when no command was sent.
     */
    internal var lastPayload: ByteArray? = null
    /**
     * Passed unchanged as the last argument of buildSessionCommand.
     */
    internal var mode = 0;

    // 固件升级
    internal var otaPacketSize = 0
    internal var firmwareData: ByteArray? = null


    init {
        // These callbacks run on whatever thread the connection uses. Only notifications and the
        // connected signal are moved to the main thread; discovery and failure listeners are
        // called directly.
        val callback = object : ConnectionCallback {
            override fun onDeviceDiscovered(pivoDevice: PivoDevice) {
                listeners.values.forEach { it.onDiscovered(pivoDevice) }
            }
            override fun onConnectionFailed() {
                handleConnectionFailed()
            }
            override fun onPodTypeDetected(podType: PivoDeviceType) {
                switchPodType(podType)
            }

            override fun onNotificationReceived(data: ByteArray) {
                // Yields null when no parser has been chosen yet. The task is still posted,
                // carrying the raw bytes.
                val event: PivoEvent? = eventParser?.parse(data)

                // Each byte becomes two uppercase hex digits and a space, so bytes 0x01 and 0xAB
                // log as "01 AB ". A negative byte such as -1 prints as FF.
                Log.e("PivoDeviceManager", "onNotificationReceived: " + data.joinToString("") { b ->
                    String.format("%02X ", b)
                })

                postToMain(NotificationTask(event, this@PivoDeviceManager, data))
            }
        }
        // The encoder stays null until onPodTypeDetected fires. Any request made before then goes
        // to handleConnectionFailed.
        connection = BlePodConnection(context, callback, PodUUIDs.uuidMap)
        // polling is set true only here and false only in resetSession. After a reset, later
        // session sends cancel the task instead of restarting it.
        polling = true
        mode = 0xC0

    }

    fun switchPodType(type: PivoDeviceType) {
        podType = type

        // 编码器，按设备类型选择
        commandBuilder = when (podType) {
            PivoDeviceType.POD -> BaseCommandBuilder()
            PivoDeviceType.POD_X -> VariantCommandBuilder()
            PivoDeviceType.POD_MAX -> AltCommandBuilder()
            PivoDeviceType.POD_REMOTE -> VariantCommandBuilder()
        }

        // 事件处理器

        if (podDevice != null){
            // Parsers are picked by type, like the encoder. This only runs when podDevice is
            // set; otherwise eventParser keeps its previous value, which may be null.
            eventParser = when (podType) {
                PivoDeviceType.POD -> DeviceReplyParser(podDevice!!)
                PivoDeviceType.POD_X -> ReplyEventParser(podDevice!!)
                PivoDeviceType.POD_MAX -> ReplyEventParser(podDevice!!)
                PivoDeviceType.POD_REMOTE -> AccessoryEventParser()
            }
        }

        // 当是遥控时，建立连接后直接通知用户即可
        if (podType == PivoDeviceType.POD_REMOTE) {
            // A remote skips the device-info exchange, and listeners get onConnected on the main
            // thread right away.
            notifyConnected()
        } else {
            // 在主线程上请求设备信息
            Handler(Looper.getMainLooper()).post {
                requestDeviceInfo()
            }
        }
    }

    fun sendCategory() {
        // Unlike the request methods, a missing encoder or device info here is a silent no-op with
        // no failure notification.
        if (commandBuilder != null && deviceInfo != null){
            val command = commandBuilder!!.buildCategoryCommand(deviceInfo!!.pivoCategory,0, 0, 0)
            if (command != null) connection?.write(command)
        }
    }

    internal fun notifyConnected() {
        // Listeners are read when the posted block runs, not when it is queued. A listener removed
        // in between is not called.
        postToMain {
            for (listener in listeners.values) {
                listener.onConnected()
            }
        }
    }

    /**
     * A new Handler on the main looper is made per call. The action always runs later, even when
     * the caller is already on the main thread.
     */
    private fun postToMain(action: () -> Unit) {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post { action() }
    }


    fun sendSessionData(payload: ByteArray?) {
        lastPayload = payload

        // Without an encoder or key, the method returns before the polling branch, so any running
        // task is neither cancelled nor restarted.
        if ((commandBuilder == null) || (sessionKey == null)) return

        val command = commandBuilder!!.buildSessionCommand(sessionKey!!, payload, mode)

        connection?.write(command)

        // When polling is off, any job still held is cancelled and dropped. Every call while
        // polling is on cancels the task held and starts a new one on Dispatchers.IO in pollingJob.
        if (!polling) {
            if (pollingJob != null) {
                pollingJob?.cancel()
                pollingJob = null
            }
        } else {
            // 启动轮询任务
            val callback = PollAction(this)
            pollingJob?.cancel()
            // The task is cancelled before the new one is assigned, so at most one task held by
            // this manager repeats at a time.
            pollingJob = CoroutineScope(Dispatchers.IO).async { delayedRepeat(1000, callback) }
        }
    }

    /**
     * Cancels the task whatever the polling flag says. This is the only way to stop it once
     * sendSessionData has started returning early.
     */
    fun stopPolling() {
        if (pollingJob != null) {
            pollingJob!!.cancel()
            pollingJob = null
        }
    }

    /**
     * Neither cancels a running task nor tells the device anything. It only makes the next
     * sendSessionData call return early.
     */
    fun resetSession() {
        sessionKey = null
        polling = false // 停止轮询
    }

    // 连接失败后清理资源并通知监听器
    private fun handleConnectionFailed() {
        // The session key, connection, payload and listeners survive. A later switchPodType can
        // rebuild the encoder, but the parser needs podDevice, which is null from here on.
        commandBuilder = null
        eventParser = null
        podDevice = null
        deviceInfo = null
        for (l in listeners.values) {
            l.onConnectionFailed()
        }
    }

    // 未连接时调用命令，与缺少编码器时一样通知监听器
    internal fun onNotConnected() {
        handleConnectionFailed()
    }

    fun disconnect(){
        // Only delegates to the connection. The encoder, parser and session key stay as they are.
        connection?.disconnect()
    }

    // region -------------------------------------------------------- Device 外部事件 --------------------------------------------------------
    fun requestDeviceInfo() {
        // This check, used by all four requests below, turns a missing encoder into a connection
        // failure for every listener instead of a dropped command.
        if (commandBuilder == null){
            handleConnectionFailed()
        } else{
            connection?.write(commandBuilder!!.buildDeviceInfoRequest())
        }
    }

    fun requestSerialNumber() {
        if (commandBuilder == null){
            handleConnectionFailed()
        } else{
            connection?.write(commandBuilder!!.buildSerialNumberRequest())
        }
    }

    fun move(direction: HorizontalDirection, speed: Speed, time: Int) {
        if (commandBuilder == null){
            handleConnectionFailed()
        } else if (deviceInfo != null){
            // The encoder receives the category's version and may return null, for example when it
            // cannot build the move, in which case nothing is written.
            val command = commandBuilder!!.buildMoveCommand(deviceInfo!!.pivoCategory.version, direction, speed, time)
            if (command != null) connection?.write(command)
        }
    }

    fun requestStatus() {
        if (commandBuilder == null){
            handleConnectionFailed()
        } else{
            val command = commandBuilder!!.buildStatusRequest()
            if (command != null) connection?.write(command)
        }
    }

    //endregion

    //region --------------------------------------------------------  Listener 注册 --------------------------------------------------------
    override fun registerAuthenticationListener(listener: OnAuthenticationListener) {
        // Keys are the app's own objects, so registering the same object again replaces its
        // adapter rather than adding a second one.
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerConnectivityListener(listener: OnConnectionControllerListener) {
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerOTAUpdateListener(listener: OnOTAStatusListener) {
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerMovementListener(listener: OnMovementControlListener) {
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerRemoteControllerListener(listener: OnRemoteControllerListener) {
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerDeviceInfoListener(listener: OnDeviceInfoListener) {
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerBatteryListener(listener: OnBatteryListener) {
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerOnPodListener(listener: OnPodListener) {
        // OnPodListener is stored as is, while the other listener types are wrapped in an adapter
        // under the same key.
        listeners[listener] = listener
    }

    override fun registerBeamSoundListener(listener: OnBeamSoundListener) {
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerOnLEDListener(listener: OnLEDListener) {
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun registerDeviceStatusListener(listener: OnDeviceStatusListener) {
        listeners[listener] = RegisteredCallbackAdapter(listener)
    }

    override fun unregisterOnPodListener(listener: OnPodListener) {
        // Removal uses the original object as key, which also removes the adapter made for it by
        // any other register method.
        listeners.remove(listener)
    }

    override fun unregisterBatteryListener(listener: OnBatteryListener) {
        listeners.remove(listener)
    }

    override fun unregisterDeviceInfoListener(listener: OnDeviceInfoListener) {
        listeners.remove(listener)
    }

    override fun unregisterRemoteControllerListener(listener: OnRemoteControllerListener) {
        listeners.remove(listener)
    }

    override fun unregisterConnectivityListener(listener: OnConnectionControllerListener) {
        listeners.remove(listener)
    }

    override fun unregisterAuthenticationListener(listener: OnAuthenticationListener) {
        listeners.remove(listener)
    }

    override fun unregisterMovementListener(listener: OnMovementControlListener) {
        listeners.remove(listener)
    }

    override fun unregisterDeviceStatusListener(listener: OnDeviceStatusListener) {
        listeners.remove(listener)
    }

    override fun unregisterBeamSoundListener(listener: OnBeamSoundListener) {
        listeners.remove(listener)
    }

    override fun unregisterOnLEDListener(listener: OnLEDListener) {
        listeners.remove(listener)
    }

    override fun unregisterOTAUpdateListener(listener: OnOTAStatusListener) {
        listeners.remove(listener)
    }

    //endregion


}
