package pod.sdk.android.core.protocol.command.builder

import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.LEDColor
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.VerticalDirection
import pod.sdk.android.core.protocol.command.CommandEncoder
import remote.button.RemoteButtonParser

/**
 * Commands of the old pod (POD), whose replies DeviceReplyParser reads: six bytes or more, the
 * type at index 2 and its values from index 3. The old pod has no vertical axis, LEDs,
 * positions or mixed moves, so those members return null.
 */
class BaseCommandBuilder : CommandEncoder {

    override fun buildDeviceInfoRequest() = frame(3)

    override fun buildSerialNumberRequest() = frame(28)

    override fun buildStatusRequest(): ByteArray? = null

    override fun buildCategoryCommand(category: PivoDeviceCategory, first: Int, second: Int, third: Int): ByteArray? =
        frame(0x6F, 0x02, category.version, first, second, third)

    override fun buildSessionCommand(sessionKey: ByteArray, payload: ByteArray?, mode: Int) =
        frame(0x6F, 0x04, mode, *(sessionKey + (payload ?: ByteArray(0))).map { it.toInt() }.toIntArray())

    /**
     * Types 0x21 to 0x28: 0x21 with a speed code of the version's table or 0x22 with half the
     * speed, two more for left, four more when the time fits a byte as is (else it goes in steps
     * of four). Null for a speed the table lacks.
     */
    override fun buildMoveCommand(version: Int, direction: HorizontalDirection, speed: Speed, time: Int): ByteArray? {
        val table = encodeHorizontalSpeeds(version)
        val speedByte = speedByte(table, speed) ?: return null
        val type = (if (table != null) 0x21 else 0x22) +
                (if (direction == HorizontalDirection.LEFT) 2 else 0) + (if (time <= 0xFF) 4 else 0)
        return frame(type, speedByte, 0, if (time <= 0xFF) time else time / 4)
    }

    override fun encodeStop() = frame(0)

    /**
     * From version 5 on, the old pod takes the speeds of the remote's button codes 0x11 to 0x1F;
     * before that any even speed, sent halved.
     */
    override fun encodeHorizontalSpeeds(version: Int): IntArray? =
        if (version < 5) null
        else (0x11..0x1F).mapNotNull { RemoteButtonParser.matcher.speedForCode(it.toByte()) }.toIntArray()

    override fun encodeHorizontalSpeed(version: Int, speed: Speed): ByteArray? {
        val table = encodeHorizontalSpeeds(version)
        val speedByte = speedByte(table, speed) ?: return null
        return frame(if (table != null) 0x06 else 0x10, speedByte)
    }

    override fun encodeHorizontalPosition(speed: Speed, degree: Int): ByteArray? = null

    override fun encodeHorizontalPositionRequest(): ByteArray? = null

    override fun encodeVerticalMove(direction: VerticalDirection, speed: Speed, degree: Int): ByteArray? = null

    override fun encodeVerticalSpeed(speed: Speed): ByteArray? = null

    override fun encodeVerticalPosition(speed: Speed, degree: Int): ByteArray? = null

    override fun encodeVerticalPositionRequest(): ByteArray? = null

    override fun encodeMove(
        horizontalSpeed: Speed,
        horizontalDegree: Int,
        verticalSpeed: Speed,
        verticalDegree: Int,
        direction: MixedDirection
    ): ByteArray? = null

    override fun encodeMacAddress() = frame(27)

    override fun encodeBatteryRequest() = frame(4)

    // The reply reads the name from index 5 to the end.
    override fun encodeName(name: String) = frame(127, 0, name.length, *name.map { it.code }.toIntArray())

    override fun encodeSound(sound: SoundType) = frame(8, 0xB0 + sound.ordinal)

    override fun encodeConnectionTimeout(timeInSecond: Int) = frame(0xA1, 0, 0, timeInSecond / 10)

    override fun encodeNotifier(enabled: Boolean) = frame(9, if (enabled) 0xA1 else 0xA0)

    override fun encodeRemoteController(enabled: Boolean) = frame(96, if (enabled) 0xA1 else 0xA0)

    override fun encodePairing() = frame(0x51)

    override fun encodeCancelPairing() = frame(0x52)

    override fun encodeLedRequest(): ByteArray? = null

    override fun encodeLed(colors: List<LEDColor>, brightnessLevel: Byte): ByteArray? = null

    override fun encodeLightPreset(patternType: LightPatternType, level: Int): ByteArray? = null

    override fun encodeStopLightPreset(): ByteArray? = null

    // The code of the speed in the version's table (0x11 for its first), or half the speed.
    private fun speedByte(table: IntArray?, speed: Speed): Int? {
        if (table == null) return speed.value / 2
        val index = table.indexOf(speed.value)
        return if (index < 0) null else 0x11 + index
    }

    // 0x05 0xAF, the type, then the values, padded with zeros to six bytes.
    private fun frame(type: Int, vararg values: Int): ByteArray =
        (intArrayOf(0x05, 0xAF, type) + values + IntArray(maxOf(0, 3 - values.size)))
            .map { it.toByte() }.toByteArray()
}
