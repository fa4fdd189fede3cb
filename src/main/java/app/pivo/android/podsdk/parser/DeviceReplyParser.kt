/*
 * Decodes pod reply frames into PivoEvent values, mainly by the command byte at index 2. Most
 * branches need at least 6 bytes. The when is tried top to bottom, so a frame matching an earlier
 * command byte never reaches the remote button matcher or FrameValidators at the end. A device
 * info reply is kept in deviceInfo, and serial number replies read it later. Until one arrives,
 * the version is 0 and serials decode as "No Serial Number Provided".
 */
package app.pivo.android.podsdk.parser

import app.pivo.android.podsdk.model.Battery
import app.pivo.android.podsdk.model.ChangedSpeed
import app.pivo.android.podsdk.model.ConnectionTimeOut
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.MacAddress
import app.pivo.android.podsdk.model.Name
import app.pivo.android.podsdk.model.Notifier
import app.pivo.android.podsdk.model.Pairing
import app.pivo.android.podsdk.model.PairingStatus
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.PivoEvent
import app.pivo.android.podsdk.model.PivoEvent.AuthenticationEvent
import app.pivo.android.podsdk.model.PivoEvent.BatteryEvent
import app.pivo.android.podsdk.model.PivoEvent.ConnectionTimeOutEvent
import app.pivo.android.podsdk.model.PivoEvent.DeviceInfoEvent
import app.pivo.android.podsdk.model.PivoEvent.HorizontalMovementEvent
import app.pivo.android.podsdk.model.PivoEvent.InvalidReplyEvent
import app.pivo.android.podsdk.model.PivoEvent.MacAddressEvent
import app.pivo.android.podsdk.model.PivoEvent.NameChangedEvent
import app.pivo.android.podsdk.model.PivoEvent.NotifierEvent
import app.pivo.android.podsdk.model.PivoEvent.RemoteConBypassEvent
import app.pivo.android.podsdk.model.PivoEvent.RemoteConButtonEvent
import app.pivo.android.podsdk.model.PivoEvent.RemoteConPairingEvent
import app.pivo.android.podsdk.model.PivoEvent.SerialNumberEvent
import app.pivo.android.podsdk.model.PivoEvent.SoundEvent
import app.pivo.android.podsdk.model.PivoEvent.SpeedEvent
import app.pivo.android.podsdk.model.PivoEvent.Stop
import app.pivo.android.podsdk.model.PodModel
import app.pivo.android.podsdk.model.RemoteConBypass
import app.pivo.android.podsdk.model.SerialNumber
import app.pivo.android.podsdk.model.Sound
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.SpeedUnit
import sdk.pod.internal.core.auth.AuthReply
import sdk.pod.internal.core.protocol.reply.EventParser
import remote.button.FrameValidators
import remote.button.RemoteButtonParser

/**
 * podDevice is read only for its MAC address when building version 5 serial numbers.
 */
class DeviceReplyParser(
    val podDevice: PivoDevice
) : EventParser {

    /**
     * Overwritten by each device info reply, and null before the first one.
     */
    var deviceInfo: DeviceInfo? = null

    override fun parse(bs: ByteArray): PivoEvent {
        return when {
            // Needs byte 4 equal to 1. Byte 5 is the version and byte 3 the model code. Several
            // codes share a model, so 0x01 and 0x10 both give RED, and unknown codes give
            // UNDEFINED.
            bs.size >= 6 && bs[2] == 3.toByte() && bs[4] == 0x01.toByte() -> DeviceInfoEvent(
                DeviceInfo(
                    pivoCategory = PivoDeviceCategory.PivoPod(
                        version = bs[5].toInt(),
                        model = when {
                            bs[3] == 0x00.toByte() || bs[3] == 0x01.toByte() || bs[3] == 0x03.toByte() || bs[3] == 0x10.toByte() -> PodModel.RED
                            bs[3] == 0x02.toByte() || bs[3] == 0x20.toByte() -> PodModel.SILVER
                            bs[3] == 0x04.toByte() || bs[3] == 0x30.toByte() -> PodModel.BLACK
                            bs[3] == 0x40.toByte() -> PodModel.GOLD
                            bs[3] == 0x50.toByte() -> PodModel.LITE
                            else -> PodModel.UNDEFINED
                        }
                    )
                )
            ).also {
                // Kept so later serial number replies know the version and model.
                deviceInfo = it.deviceInfo
            }
            bs.size >= 6 && bs[2] == 111.toByte() -> AuthenticationEvent(
                when {
                    // A challenge needs byte 3 equal to 1 and at least 14 bytes. A shorter type-1
                    // frame falls through to AuthNoneState.
                    bs[3] == 1.toByte() && bs.size >= 14 -> {
                        // Two big-endian 32-bit values at offsets 6 and 10
                        val r1 = 0x000000FF and bs[6].toInt()
                        val r2 = 0x000000FF and bs[7].toInt()
                        val r3 = 0x000000FF and bs[8].toInt()
                        val r4 = 0x000000FF and bs[9].toInt()

                        val r5 = 0x000000FF and bs[10].toInt()
                        val r6 = 0x000000FF and bs[11].toInt()
                        val r7 = 0x000000FF and bs[12].toInt()
                        val r8 = 0x000000FF and bs[13].toInt()

                        // The 0xFF masks keep a byte such as 0x80 as 128 instead of -128, so its
                        // sign bits do not spill into higher bytes. Bytes 00 00 01 02 give 258.
                        val firstPart = (r1 shl 24) or (r2 shl 16) or (r3 shl 8) or r4
                        val secondPart = (r5 shl 24) or (r6 shl 16) or (r7 shl 8) or r8

                        // The value from offset 10 is passed first, and the one from offset 6
                        // second.
                        AuthReply.AuthChallenge(secondPart, firstPart)
                    }
                    // Acceptance needs byte 3 equal to 3 and byte 5 equal to 1. Every other auth
                    // frame gives AuthNoneState.
                    bs[3] == 3.toByte() && bs[5] == 1.toByte() -> {
                        AuthReply.AuthAccepted
                    }
                    else -> {
                        AuthReply.AuthNoneState
                    }
                }
            )
            bs.size >= 6 && bs[2] == 0xA1.toByte() -> {
                // Byte 5 is signed, so 0x0A gives 100, while 0x80 gives -1280.
                ConnectionTimeOutEvent(ConnectionTimeOut(bs[5] * 10))
            }
            bs.size >= 6 && bs[2] == 4.toByte() -> {
                // The level is the signed byte 5, so values above 0x7F come out negative.
                BatteryEvent(Battery(bs[5].toInt()))
            }
            bs.size >= 9 && bs[2] == 27.toByte() -> {
                // With the 9-byte minimum, at least six bytes from index 3 onward go into the
                // address.
                MacAddressEvent(MacAddress(bs.getMacAddressData()))
            }
            bs.size >= 6 && bs[2] == 28.toByte() -> {
                // Uses the kept device info's version, or 0 when none has arrived.
                SerialNumberEvent(SerialNumber(bs.getSerialNumberData(deviceInfo?.pivoCategory?.version ?: 0)))
            }
            bs.size >= 6 && bs[2] == 0.toByte() -> Stop
            // The bypass is connected only when byte 3 is 0xA1. Any other value means
            // disconnected.
            bs.size >= 6 && bs[2] == 96.toByte() -> {
                RemoteConBypassEvent(
                    RemoteConBypass(
                        connected = bs[3] == 0xA1.toByte()
                    )
                )
            }
            // For 0x53 to 0x55, byte 5 decides the outcome. For 0x53, a byte 5 of 0 means FAILED
            // and anything else means SUCCEED. The inner else cannot be reached, because the outer
            // condition admits only these five codes.
            bs.size >= 6 && (bs[2] == 0x51.toByte() || bs[2] == 0x52.toByte() || bs[2] == 0x53.toByte() || bs[2] == 0x54.toByte() || bs[2] == 0x55.toByte()) -> {
                val status = when (bs[2]) {
                    0x51.toByte() -> PairingStatus.STARTED
                    0x52.toByte() -> PairingStatus.CANCELLED
                    0x53.toByte() -> if (bs[5] == 0x00.toByte()) PairingStatus.FAILED else PairingStatus.SUCCEED
                    0x54.toByte() -> if (bs[5] == 0x01.toByte()) PairingStatus.POWER_PRESSED_3_TIMES else PairingStatus.POWER_PRESSED_IN_PAIRING
                    0x55.toByte() -> if (bs[5] == 0x01.toByte()) PairingStatus.BACK_TO_NORMAL else PairingStatus.PAIRING_SUCCESSFUL
                    else -> PairingStatus.CANCELLED
                }

                RemoteConPairingEvent(Pairing(status))
            }
            bs.size >= 6 && bs[2] == 127.toByte() -> {
                // Bytes from index 5 to the end become the name, one character per byte.
                NameChangedEvent(Name(bs.getNameData()))
            }
            bs.size >= 6 && bs[2] == 8.toByte() -> {
                // Sound codes 0xB0 to 0xB3 are mapped, and any other byte 3 makes the frame
                // invalid.
                val event = when (bs[3]) {
                    0xB0.toByte() -> Sound(SoundType.ON)
                    0xB1.toByte() -> Sound(SoundType.OFF)
                    0xB2.toByte() -> Sound(SoundType.SUCCESS)
                    0xB3.toByte() -> Sound(SoundType.DISCONNECTED)
                    else -> null
                }

                if (event == null) InvalidReplyEvent(bs)
                else SoundEvent(event)
            }
            bs.size >= 6 && bs[2] == 9.toByte() -> {
                // The notifier is enabled only for 0xA1 in byte 3.
                val notifier = Notifier(enabled = bs[3] == 0xA1.toByte())
                NotifierEvent(notifier)
            }
            // Reached only after every command byte above failed to match.
            RemoteButtonParser.matcher.isValid(bs) -> {
                val button = RemoteButtonParser(bs).parse()

                if (button == null) InvalidReplyEvent(bs)
                else RemoteConButtonEvent(button)
            }
            // Unlike the other branches, this needs exactly 6 bytes.
            bs.size == 6 && (bs[2] == 0x21.toByte() || bs[2] == 0x22.toByte() || bs[2] == 0x23.toByte() || bs[2] == 0x24.toByte() || bs[2] == 0x25.toByte() || bs[2] == 0x26.toByte() || bs[2] == 0x27.toByte() || bs[2] == 0x28.toByte()) -> {
                val direction = when (bs[2]) {
                    // 0x21, 0x22, 0x25 and 0x26 turn right, and 0x23, 0x24, 0x27 and 0x28 turn
                    // left.
                    0x22.toByte(), 0x26.toByte(), 0x21.toByte(), 0x25.toByte() -> HorizontalDirection.RIGHT
                    0x23.toByte(), 0x27.toByte(), 0x24.toByte(), 0x28.toByte() -> HorizontalDirection.LEFT
                    else -> null
                }

                // For 0x22 and 0x24, the speed is byte 3 doubled and the time is byte 5 times 4.
                // For 0x26 and 0x28, the time is byte 5 as is. For 0x21, 0x23, 0x25 and 0x27, the
                // speed comes from the code table, or 0 if the code is unknown. For example, 0x22
                // with bytes 3 and 5 equal to 5 and 3 gives speed 10 and time 12.
                val (speed, time) = when (bs[2]) {
                    0x22.toByte(), 0x24.toByte() -> bs[3] * 2 to bs[5] * 4
                    0x26.toByte(), 0x28.toByte() -> bs[3] * 2 to bs[5].toInt()
                    0x23.toByte(), 0x21.toByte() -> (RemoteButtonParser.matcher.speedForCode(bs[3]) ?: 0) to bs[5] * 4
                    0x25.toByte(), 0x27.toByte() -> (RemoteButtonParser.matcher.speedForCode(bs[3]) ?: 0) to bs[5].toInt()
                    else -> 0 to 0
                }

                // Each of the eight codes admitted above has a direction, so direction is not null
                // here.
                val movement = HorizontalMovement(direction = direction!!, Speed(speed, SpeedUnit.SEC_PER_ROUND), time)

                HorizontalMovementEvent(movement)
            }
            // Checked last. A coded speed byte looks up byte 3 in the code table. Otherwise byte 3
            // is doubled, so 15 gives 30.
            FrameValidators.isValid(bs) -> {
                // The old pod turns on one axis only, so each speed change is a horizontal one.
                val speed = if (FrameValidators.isCodedSpeed(bs[2])) {
                    ChangedSpeed(true, RemoteButtonParser.matcher.speedForCode(bs[3]) ?: 0)
                } else {
                    ChangedSpeed(true, bs[3] * 2)
                }

                SpeedEvent(speed)
            }
            else -> {
                InvalidReplyEvent(bs)
            }
        }
    }

    // Each byte as two upper-case hex digits followed by a space
    private fun getHex(data: ByteArray): String {
        return StringBuilder(data.size).apply {
            data.forEach {
                // Formatting a Byte with %02X shows negative bytes unsigned, so -85 prints as
                // "AB".
                val hex = "%02X".format(it)
                append("$hex ")
            }
        }.toString()
    }

    /**
     * Each byte becomes the char with its signed Int value, so ASCII bytes map one to one.
     */
    private fun ByteArray.asString(): String {
        val data = this
        return StringBuilder(data.size).apply {
            data.forEach { append(it.toInt().toChar()) }
        }.toString()
    }

    /**
     * Six bytes give a string such as "AA BB CC DD EE FF " with a trailing space.
     */
    private fun ByteArray.getMacAddressData() = getHex(copyOfRange(3, size))

    /**
     * A 6-byte frame yields a one-character name.
     */
    private fun ByteArray.getNameData() = copyOfRange(5, size).asString()

    /**
     * Version 5 derives the serial from kept state, version 6 and above read it from the frame,
     * and all other versions give the fallback text.
     */
    private fun ByteArray.getSerialNumberData(version: Int) = when {
        version == 5 -> {
            // Built from the kept device info's model code and the last three parts of the MAC address
            val split = podDevice.macAddress.split(":".toRegex()).toTypedArray()

            // "AA:BB:CC:DD:EE:FF" gives "DDEEFF", and with a SILVER model the result is
            // "P205SHDDEEFF". A null deviceInfo or an UNDEFINED model gives null from the map,
            // which is concatenated as "null".
            val serial = if (split.size == 6) split[3] + split[4] + split[5]
            else ""

            "P" + mapOf(
                PodModel.RED to "10",
                PodModel.SILVER to "20",
                PodModel.BLACK to "30",
                PodModel.GOLD to "40",
                PodModel.LITE to "50"
            )[(deviceInfo?.pivoCategory as? PivoDeviceCategory.PivoPod)?.model] + version + "SH" + serial
        }
        version >= 6 -> {
            // Only a frame of exactly 15 bytes is read, and its bytes 3 to 14 form twelve ids.
            val rightIds = if (size == 15) copyOfRange(3, 15) else null
            if (rightIds != null) {
                StringBuilder().apply {
                    rightIds.indices.forEach {
                        when {
                            // Ids 0 to 2 and 4 to 5 become characters, and id 3 is appended as its
                            // decimal number. Ids 6 to 8 are skipped, and 9 to 11 become two hex
                            // digits each. So an id 3 of 7 adds "7", and the result ends with six
                            // hex digits.
                            it <= 2 -> append(rightIds[it].toChar())
                            it in 4..5 -> append(rightIds[it].toChar())
                            it == 3 -> append(rightIds[it])
                            it >= 9 -> append(
                                "%02X".format(rightIds[it])
                            )
                        }
                    }
                }.toString()
            } else {
                "No Serial Number Provided"
            }
        }
        else -> "No Serial Number Provided"
    }
}
