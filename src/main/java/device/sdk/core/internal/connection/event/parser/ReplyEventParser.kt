/*
 * Turns one raw reply packet from a Pivo device into a typed PivoEvent. ReplyEventParser tests the
 * packet against a fixed sequence of conditions, mostly on the byte at index 3, the byte at index
 * 4 and the packet length, and the first match builds the event. Some kinds are handed to
 * dedicated packet parsers, and their null result, like any unmatched packet, becomes
 * InvalidReplyEvent. The deviceInfo field is state shared between branches: a device info reply
 * stores it, and serial number replies are only decoded once it holds a category, so the device
 * info reply must be parsed first.
 */
package device.sdk.core.internal.connection.event.parser

import android.util.Log
import app.pivo.android.podsdk.model.Battery
import app.pivo.android.podsdk.model.ChangedSpeed
import app.pivo.android.podsdk.model.ConnectionTimeOut
import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.GoToHorizontalPosition
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.LEDColor
import app.pivo.android.podsdk.model.MacAddress
import app.pivo.android.podsdk.model.Name
import app.pivo.android.podsdk.model.Notifier
import app.pivo.android.podsdk.model.Pairing
import app.pivo.android.podsdk.model.PairingStatus
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.PivoEvent
import app.pivo.android.podsdk.model.RemoteConBypass
import app.pivo.android.podsdk.model.SerialNumber
import app.pivo.android.podsdk.model.SetLED
import app.pivo.android.podsdk.model.Sound
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.SpeedUnit
import app.pivo.android.podsdk.model.VerticalDirection
import app.pivo.android.podsdk.model.VerticalMovement
import app.pivo.android.podsdk.model.VerticalPosition
import sdk.pod.internal.core.auth.AuthReply
import sdk.pod.internal.core.protocol.reply.EventParser
import remote.button.RemoteButtonParser
import app.pivo.android.ble.packet.ChangedSpeedParser
import app.pivo.android.ble.packet.FirmwareReplies
import app.pivo.android.ble.packet.GoToVerticalPositionParser
import app.pivo.android.ble.packet.HorizontalPositionParser
import app.pivo.android.ble.packet.LedPresetParser
import app.pivo.android.ble.packet.MixedMovementParser
import sdk.pod.internal.core.update.FirmwareUpdateStatus
import app.codec.bytes.UnsignedIntReader
import kotlin.math.pow

/**
 * Implements EventParser by delegating parse to parseReply; the constructor's device argument is
 * not read by any shown member.
 */
class ReplyEventParser(podDevice: PivoDevice) : EventParser {
    @JvmField
    var deviceInfo: DeviceInfo? = null
    override fun parse(bytes: ByteArray): PivoEvent {
        return parseReply(bytes)
    }

    /**
     * The branches are tried top to bottom and the first true condition wins, so order matters
     * where conditions overlap. The firmware and remote button checks come before all others. The
     * authentication check tests only index 4, so any packet of 16 or more bytes with 0x6F there
     * is read as authentication whatever index 3 holds. Each branch checks the length before
     * reading fixed indexes.
     */
    fun parseReply(bytes: ByteArray): PivoEvent {
        return when {
            // Firmware Update
            with(FirmwareReplies) {
                isChunkReply(bytes) || isInitiationReply(bytes)
            } -> {
                with(FirmwareReplies) {
                    // isInitiationFailed is tested before isInitiated, so a packet satisfying both
                    // reports INITIATION_FAILED. Otherwise a chunk reply's status comes from its
                    // byte at index 6. Any other value there, or a chunk reply of 6 bytes or
                    // fewer, leaves status null.
                    val status = when {
                        isInitiationFailed(bytes) -> FirmwareUpdateStatus.INITIATION_FAILED
                        isInitiated(bytes) -> FirmwareUpdateStatus.INITIATED
                        else -> if (isChunkReply(bytes) && bytes.size > 6) {
                            when (bytes[6]) {
                                0xAC.toByte() -> FirmwareUpdateStatus.FILE_CHUNKS_NOT_RECEIVED
                                0xAB.toByte() -> FirmwareUpdateStatus.FILE_CHUNKS_RECEIVED
                                0xAD.toByte() -> FirmwareUpdateStatus.OTA_FAILED
                                0xAF.toByte() -> FirmwareUpdateStatus.ALL_FILE_CHUNKS_RECEIVED
                                else -> null
                            }
                        } else null
                    }
                    // A null status means the firmware reply was recognised but carried no known
                    // code, so it becomes InvalidReplyEvent instead of falling through to later
                    // branches.
                    status?.let { PivoEvent.FirmwareUpdateEvent(it) } ?: PivoEvent.InvalidReplyEvent(bytes)
                }
            }

            // Remote Control Button
            RemoteButtonParser.matcher.isValid(bytes) -> {
                // The matcher only decides the branch; RemoteButtonParser may still reject the
                // content, which yields InvalidReplyEvent.
                val remoteButton = RemoteButtonParser(bytes).parse()
                if (remoteButton != null)
                    PivoEvent.RemoteConButtonEvent(remoteButton)
                else
                    PivoEvent.InvalidReplyEvent(bytes)
            }
            // PoD X Info
            bytes.size >= 8 && bytes[3] == 0x42.toByte() && bytes[4] == 0x01.toByte() -> {
                // The byte at index 7 becomes the PoD X category. The resulting DeviceInfo is both
                // cached in deviceInfo, which enables later serial number decoding, and returned
                // as the event.
                PivoDeviceCategory.PivoPodX(bytes[7]).let { podCategory ->
                    DeviceInfo(podCategory).also { deviceInfo = it }
                }.let { PivoEvent.DeviceInfoEvent(it) }

            }
            // Authentication
            bytes.size >= 16 && bytes[4] == 0x6F.toByte() ->
                (if (bytes[6] == 0x01.toByte()) {
                    // Both arguments are big-endian 32-bit integers, each byte masked with 0xff
                    // before shifting so sign extension cannot spread into higher bits. The first
                    // comes from indexes 12 to 15 and the second from 8 to 11; for example 00 00
                    // 01 02 at 12 to 15 gives 258.
                    AuthReply.AuthChallenge(
                        ((bytes[12].toInt() and 0xff) shl 24) or ((bytes[13].toInt() and 0xff) shl 16) or
                                ((bytes[14].toInt() and 0xff) shl 8) or (bytes[15].toInt() and 0xff),
                        ((bytes[8].toInt() and 0xff) shl 24) or ((bytes[9].toInt() and 0xff) shl 16) or
                                ((bytes[10].toInt() and 0xff) shl 8) or (bytes[11].toInt() and 0xff)
                    )
                } else if (bytes[6] == 0x03.toByte() && bytes[7] == 0x01.toByte()) {
                    // Accepted needs 0x03 at index 6 and 0x01 at index 7; every other combination,
                    // including 0x03 followed by something else, maps to AuthNoneState.
                    AuthReply.AuthAccepted
                } else {
                    AuthReply.AuthNoneState
                }).let { PivoEvent.AuthenticationEvent(it) }
            // Connection TimeOut
            bytes.size >= 8 && bytes[3] == 0x42.toByte() && bytes[4] == 0x02.toByte() ->
                ConnectionTimeOut(bytes[6] * 10).let {
                    // The value is the byte at index 6 times ten, computed on the signed byte, so
                    // 0x06 gives 60 and bytes from 0x80 up give negative products.
                    PivoEvent.ConnectionTimeOutEvent(it)
                }
            // Battery info
            bytes.size >= 8 && bytes[3] == 0x42.toByte() && bytes[4] == 0x03.toByte() ->
                Battery(bytes[6].toInt()).let { PivoEvent.BatteryEvent(it) }
            // Mac Address
            bytes.size >= 12 && bytes[3] == 0x49.toByte() && bytes[4] == 0x1B.toByte() ->
                bytes.copyOfRange(6, 12).let { data ->
                    val stringBuilder = StringBuilder(data.size)
                    // Six bytes from index 6 to 11 are each written as two uppercase hex digits
                    // followed by a space, so the text keeps a trailing space; for example A1 02
                    // becomes "A1 02 ".
                    for (b in data) {
                        stringBuilder.append("%02X ".format(b))
                    }
                    MacAddress(stringBuilder.toString())
                }.let { PivoEvent.MacAddressEvent(it) }
            // Serial Number
            bytes.size >= 18 && bytes[3] == 0x49.toByte() && bytes[4] == 0x1C.toByte() -> {
                // With deviceInfo or its category null, the let is skipped and the packet falls to
                // InvalidReplyEvent, even when the serial bytes are present.
                deviceInfo?.pivoCategory?.let {
                    // Only a packet of exactly 18 bytes is decoded; a longer one passes the branch
                    // guard but gets the fixed text "No Serial Number Provided".
                    val serialBytes = if (bytes.size == 18) bytes.copyOfRange(6, 18) else null
                    val serialNumber = if (serialBytes != null) {
                        val serialNum = StringBuilder()
                        for (i in serialBytes.indices) {
                            // Indexes 6, 7 and 8 of the 12 serial bytes match no case and add
                            // nothing, so the result holds five characters, one number and three
                            // hex pairs.
                            when {
                                // letters at 0..2 and 4..5, decimal number at 3, hex from 9 on
                                i <= 2 || i in 4..5 -> serialNum.append(serialBytes[i].toInt().toChar())
                                // Appending the Byte itself writes its signed decimal value, so
                                // 0x05 adds "5" and 0x0C adds "12".
                                i == 3 -> serialNum.append(serialBytes[i])
                                i >= 9 -> serialNum.append("%02X".format(serialBytes[i]))
                            }
                        }
                        serialNum.toString()
                    } else "No Serial Number Provided"
                    SerialNumber(serialNumber)
                }?.let {
                    PivoEvent.SerialNumberEvent(it)
                } ?: PivoEvent.InvalidReplyEvent(bytes)
            }
            // Stop Horizontal Movement
            bytes.size >= 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x00.toByte() ->
                PivoEvent.Stop
            // Remote Control Bypass Status
            bytes.size >= 8 && bytes[3] == 0x52.toByte() && bytes[4] == 0x01.toByte() ->
                RemoteConBypass(bytes[6] == 0xA1.toByte()).let {
                    // Only 0xA1 at index 6 means true; every other value means false.
                    PivoEvent.RemoteConBypassEvent(it)
                }
            //Remote Conn Pairing
            bytes.size >= 8 && bytes[3] == 0x52.toByte() &&
                    (bytes[4] == 0x02.toByte() || bytes[4] == 0x03.toByte() || bytes[4] == 0xFA.toByte()) -> {
                // CANCELLED is only a starting value; the when below assigns one for each of the
                // three index-4 values the branch guard admits.
                var pairingStatus: PairingStatus = PairingStatus.CANCELLED
                when (bytes[4]) {
                    0x02.toByte() -> {
                        // For 0x02, an index-6 value of 0x00 means STARTED, 0x01 means SUCCEED,
                        // and anything else means FAILED.
                        pairingStatus = when (bytes[6]) {
                            0x00.toByte() -> PairingStatus.STARTED
                            0x01.toByte() -> PairingStatus.SUCCEED
                            else -> PairingStatus.FAILED
                        }
                    }
                    0x03.toByte() -> {
                        pairingStatus = PairingStatus.CANCELLED
                    }
                    0xFA.toByte() -> {
                        // For 0xFA, every index-6 value other than 0x00, 0x01 and 0x02 is reported
                        // as PAIRING_SUCCESSFUL.
                        pairingStatus = when (bytes[6]) {
                            0x00.toByte() -> PairingStatus.POWER_PRESSED_3_TIMES
                            0x01.toByte() -> PairingStatus.POWER_PRESSED_IN_PAIRING
                            0x02.toByte() -> PairingStatus.BACK_TO_NORMAL
                            else -> PairingStatus.PAIRING_SUCCESSFUL
                        }
                    }
                }
                PivoEvent.RemoteConPairingEvent(Pairing(pairingStatus))
            }
            // Name Changed
            bytes.size >= 7 && bytes[3] == 0x49.toByte() && bytes[4] == 0x7F.toByte() ->
                bytes.copyOfRange(6, bytes.size).let { data ->
                    val stringBuilder = StringBuilder(data.size)
                    // Everything from index 6 to the end of the packet is the name, one character
                    // per byte taken from the byte's signed integer value, so it reads as plain
                    // text only for bytes below 0x80.
                    for (b in data) {
                        stringBuilder.append(b.toInt().toChar())
                    }
                    Name(stringBuilder.toString())
                }.let {
                    PivoEvent.NameChangedEvent(it)
                }
            // Sound Notification (On/Off/Success/Disconnected)
            bytes.size >= 8 && bytes[3] == 0x42.toByte() && bytes[4] == 0x04.toByte() ->
                when (bytes[6]) {
                    // Only these four codes at index 6 produce a SoundEvent; any other value gives
                    // InvalidReplyEvent.
                    0xB0.toByte() -> Sound(SoundType.ON)
                    0xB1.toByte() -> Sound(SoundType.OFF)
                    0xB2.toByte() -> Sound(SoundType.SUCCESS)
                    0xB3.toByte() -> Sound(SoundType.DISCONNECTED)
                    else -> null
                }?.let {
                    PivoEvent.SoundEvent(it)
                } ?: PivoEvent.InvalidReplyEvent(bytes)
            // Notifier (ON/OFF)
            bytes.size >= 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0xF1.toByte() ->
                Notifier(bytes[6] == 0xA1.toByte()).let {
                    PivoEvent.NotifierEvent(it)
                }
            // Horizontal Movement (Set Speed)
            bytes.size == 10 && bytes[3] == 0x4D.toByte() &&
                    (bytes[4] == 0x20.toByte() ||
                            bytes[4] == 0x21.toByte() ||
                            bytes[4] == 0x60.toByte() ||
                            bytes[4] == 0x61.toByte()) -> {
                // Speed and duration are the two-byte fields at indexes 6 to 7 and 8 to 9, read by
                // UnsignedIntReader; the exact length of 10 keeps both in range.
                val speed = UnsignedIntReader.bytesToInt(byteArrayOf(bytes[6], bytes[7]))
                val duration = UnsignedIntReader.bytesToInt(byteArrayOf(bytes[8], bytes[9]))
                // Index 4 picks direction and unit: 0x20 and 0x21 give right and left with Speed's
                // default unit, and 0x60 and 0x61 give the same directions in degrees per second.
                // The else only ever sees 0x61, because the guard admits just these four values.
                val horizontalMovement = when (bytes[4]) {
                    0x20.toByte() -> HorizontalMovement(
                        HorizontalDirection.RIGHT,
                        Speed(speed),
                        duration
                    )
                    0x21.toByte() -> HorizontalMovement(
                        HorizontalDirection.LEFT,
                        Speed(speed),
                        duration
                    )
                    0x60.toByte() -> HorizontalMovement(
                        HorizontalDirection.RIGHT,
                        Speed(speed, SpeedUnit.DEGREE_PER_SEC),
                        duration
                    )
                    else -> HorizontalMovement(
                        HorizontalDirection.LEFT,
                        Speed(speed, SpeedUnit.DEGREE_PER_SEC),
                        duration
                    )
                }
                PivoEvent.HorizontalMovementEvent(horizontalMovement)
            }
            // Horizontal Movement (Change speed)
            bytes.size == 8 && bytes[3] == 0x4D.toByte() &&
                    (bytes[4] == 0x24.toByte() || bytes[4] == 0x64.toByte()) -> {
                // The two bytes at indexes 6 and 7 form a big-endian unsigned value: index 0 of
                // the copy is weighted 256 and index 1 is weighted 1.
                val changedSpeed = bytes.copyOfRange(6, 8).let {
                    var value = 0
                    for ((n, data) in it.withIndex()) {
                        val powValue = 256.toDouble().pow(1 - n).toInt()
                        // Formatting as two hex digits and parsing back in base 16 turns the
                        // signed byte into 0 to 255, so 0x01 0x2C gives 1 × 256 + 44 = 300.
                        val number = "%02X".format(data).toInt(16)
                        value += number * powValue
                    }
                    value
                }.let {
                    // 0x24 reports seconds per round and the other admitted code, 0x64, degrees
                    // per second; the first ChangedSpeed argument is always true here.
                    when (bytes[4]) {
                        0x24.toByte() -> ChangedSpeed(true, it, SpeedUnit.SEC_PER_ROUND)
                        else -> ChangedSpeed(true, it, SpeedUnit.DEGREE_PER_SEC)
                    }
                }
                PivoEvent.SpeedEvent(changedSpeed)
            }
            // Horizontal Movement (Current Position)
            bytes.size == 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x22.toByte() ->
                HorizontalPositionParser(bytes)
                    .parse()?.let {
                        // HorizontalPositionParser reads the packet, and a null result becomes
                        // InvalidReplyEvent.
                        PivoEvent.HorizontalPositionEvent(it)
                    }
                    ?: PivoEvent.InvalidReplyEvent(bytes)
            // Horizontal Movement (Go to Position)
            bytes.size == 10 && bytes[3] == 0x4D.toByte() &&
                    (bytes[4] == 0x23.toByte() ||
                            bytes[4] == 0x63.toByte()) -> {
                val speed = UnsignedIntReader.bytesToInt(byteArrayOf(bytes[6], bytes[7]))
                // 0x23 means seconds per round and 0x63 degrees per second; speed and duration use
                // the same two-byte layout as the set speed reply.
                val speedUnit = if (bytes[4] == 0x23.toByte())
                    SpeedUnit.SEC_PER_ROUND
                else SpeedUnit.DEGREE_PER_SEC
                val duration = UnsignedIntReader.bytesToInt(byteArrayOf(bytes[8], bytes[9]))
                GoToHorizontalPosition(Speed(speed, speedUnit), duration).let {
                    PivoEvent.GoToHorizontalPositionEvent(it)
                }
            }
            //Horizontal Movement ( Reset To Origin)
            bytes.size == 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x29.toByte() ->
                PivoEvent.HorizontalResetToOrigin
            // Vertical Movement (Set Speed)
            bytes.size == 9 && bytes[3] == 0x4D.toByte() &&
                    (bytes[4] == 0x30.toByte() ||
                            bytes[4] == 0x31.toByte()) -> {
                // Speed is decoded the same way as in the horizontal change speed reply, from
                // indexes 6 and 7 as an unsigned big-endian value; for example 0x00 0x64 gives
                // 100.
                bytes.copyOfRange(6, 8).let {
                    var value = 0
                    for ((n, data) in it.withIndex()) {
                        val powValue = 256.toDouble().pow(1 - n).toInt()
                        val number = "%02X".format(data).toInt(16)
                        value += number * powValue
                    }
                    value
                }.let { speed ->
                    val direction = when (bytes[4]) {
                        // 0x30 is up; the only other admitted code, 0x31, is down.
                        0x30.toByte() -> VerticalDirection.UP
                        else -> VerticalDirection.DOWN
                    }
                    // The last of the nine bytes, at index 8, is passed unchanged as the third
                    // argument.
                    VerticalMovement(direction, speed, bytes[8])
                }.let {
                    PivoEvent.VerticalMovementEvent(it)
                }
            }
            // Vertical Movement (Current Position)
            bytes.size == 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x32.toByte() ->
                VerticalPosition(bytes[6]).let {
                    PivoEvent.VerticalPositionEvent(it)
                }
            // Vertical Movement (Go to Position)
            bytes.size == 9 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x33.toByte() ->
                GoToVerticalPositionParser(bytes).parse()?.let {
                    PivoEvent.GoToVerticalPositionEvent(it)
                } ?: PivoEvent.InvalidReplyEvent(bytes)
            // Vertical Movement (Change Speed)
            bytes.size == 8 && bytes[3] == 0x4D.toByte() && bytes[4] == 0x34.toByte() -> {
                Log.e("Parser", "isVerticalSpeedReply")
                ChangedSpeedParser(bytes).parse()?.let {
                    PivoEvent.SpeedEvent(it)
                } ?: PivoEvent.InvalidReplyEvent(bytes)
            }
            // Mixed Movement
            bytes.size == 13 && bytes[3] == 0x4D.toByte() && (
                    bytes[4] == 0x41.toByte() ||
                            bytes[4] == 0x42.toByte() ||
                            bytes[4] == 0x43.toByte() ||
                            bytes[4] == 0x44.toByte()) ->
                MixedMovementParser(bytes).parse()?.let {
                    PivoEvent.MixedMovementEvent(it)
                } ?: PivoEvent.InvalidReplyEvent(bytes)
            // LED (Current)
            bytes.size >= 19 && bytes[4] == 0x41.toByte() && bytes[3] == 0x4C.toByte() -> {
                (6..17).let { range ->
                    val colors: MutableList<LEDColor> = mutableListOf()
                    if (bytes.size >= 18)
                        for (i in range) {
                            // Each of the 12 bytes at indexes 6 to 17 is mapped by LEDColor.of,
                            // and values it returns null for are dropped.
                            LEDColor.of(bytes[i])?.let {
                                colors.add(it)
                            }
                        }
                    // Colors are all or nothing: if even one of the 12 bytes was dropped, the
                    // event carries an empty list rather than a partial one.
                    if (colors.size == 12) colors else emptyList()
                }.let {
                    // The byte at index 18 becomes the first CurrentLED argument, read after the
                    // colors.
                    CurrentLED(bytes[18], it)
                }.let {
                    PivoEvent.CurrentLEDEvent(it)
                }
            }
            // LED (Set)
            bytes.size >= 8 && bytes[4] == 0x40.toByte() && bytes[3] == 0x4C.toByte() -> {
                // The byte at index 6 is passed through unchanged as the set value.
                SetLED(bytes[6]).let {
                    PivoEvent.LEDSetEvent(it)
                }
            }
            // LED (Stop Preset)
            bytes.size >= 8 && bytes[3] == 0x4C.toByte() && bytes[4] == 0x20.toByte() ->
                PivoEvent.LEDStopPreset
            // LED (Preset)
            bytes.size >= 8 && bytes[3] == 0x4C.toByte() && bytes[4] == 0x21.toByte() ->
                LedPresetParser(bytes).parse()?.let {
                    PivoEvent.LEDPresetEvent(it.patternType, it.brightnessLevel)
                } ?: PivoEvent.InvalidReplyEvent(bytes)
            else -> PivoEvent.InvalidReplyEvent(bytes)
        }
    }
}
