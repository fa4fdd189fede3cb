/*
 * Builds the command frames for the module pods, one method per CommandEncoder command. Each
 * method names a module byte and a type byte and passes its arguments to the private frame helper.
 * frame adds the fixed header, pads to two values and keeps only the low 8 bits of each Int, so a
 * two-byte value is passed as value shr 8 and then value: a speed of 300 becomes 0x01, 0x2C. In
 * the horizontal commands, a DEGREE_PER_SEC speed picks a type 0x40 above the other unit's. The
 * class has no fields, so its methods can be called in any order.
 */
package pod.sdk.android.core.protocol.command.builder

import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.LEDColor
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.SpeedUnit
import app.pivo.android.podsdk.model.VerticalDirection
import pod.sdk.android.core.protocol.command.CommandEncoder

/**
 * Commands of the module pods (POD_X, POD_REMOTE), whose replies ReplyEventParser reads: the
 * module at index 3, the type at 4 and the values from 6, two-byte values big-endian. Each
 * command the pod echoes has the length and layout of its reply.
 */
open class VariantCommandBuilder : CommandEncoder {

    override fun buildDeviceInfoRequest() = frame(0x42, 0x01)

    override fun buildSerialNumberRequest() = frame(0x49, 0x1C)

    override fun buildStatusRequest(): ByteArray? = frame(0x4D, 0x29)

    override fun buildCategoryCommand(category: PivoDeviceCategory, first: Int, second: Int, third: Int): ByteArray? =
        frame(0x42, 0x6F, 0x02, category.version, first, second, third)

    /**
     * The values are the mode, then the key's bytes, then the payload's bytes, with nothing added
     * for a null payload. Byte.toInt sign-extends each byte and frame's toByte restores it, so a
     * key byte of 0xC0 goes out as 0xC0.
     */
    override fun buildSessionCommand(sessionKey: ByteArray, payload: ByteArray?, mode: Int) =
        frame(0x42, 0x6F, 0x04, mode, *(sessionKey + (payload ?: ByteArray(0))).map { it.toInt() }.toIntArray())

    /**
     * The type is 0x20 or 0x60 plus the direction's ordinal, and the tests expect 0x21 for LEFT at
     * Speed(30). The speed and then the time follow, two bytes each.
     */
    override fun buildMoveCommand(version: Int, direction: HorizontalDirection, speed: Speed, time: Int): ByteArray? =
        frame(
            0x4D, (if (speed.unit == SpeedUnit.DEGREE_PER_SEC) 0x60 else 0x20) + direction.ordinal,
            speed.value shr 8, speed.value, time shr 8, time
        )

    override fun encodeStop() = frame(0x4D, 0x00)

    /**
     * No list of speeds is encoded for these pods.
     */
    override fun encodeHorizontalSpeeds(version: Int): IntArray? = null

    override fun encodeHorizontalSpeed(version: Int, speed: Speed): ByteArray? =
        frame(0x4D, if (speed.unit == SpeedUnit.DEGREE_PER_SEC) 0x64 else 0x24, speed.value shr 8, speed.value)

    override fun encodeHorizontalPosition(speed: Speed, degree: Int): ByteArray? =
        frame(
            0x4D, if (speed.unit == SpeedUnit.DEGREE_PER_SEC) 0x63 else 0x23,
            speed.value shr 8, speed.value, degree shr 8, degree
        )

    override fun encodeHorizontalPositionRequest(): ByteArray? = frame(0x4D, 0x22)

    /**
     * The type is 0x30 plus the direction's ordinal, and the degree goes as a single byte after
     * the two-byte speed.
     */
    override fun encodeVerticalMove(direction: VerticalDirection, speed: Speed, degree: Int): ByteArray? =
        frame(0x4D, 0x30 + direction.ordinal, speed.value shr 8, speed.value, degree)

    override fun encodeVerticalSpeed(speed: Speed): ByteArray? = frame(0x4D, 0x34, speed.value shr 8, speed.value)

    /**
     * Unlike encodeHorizontalPosition, the two-byte degree comes first and the speed follows as
     * one byte.
     */
    override fun encodeVerticalPosition(speed: Speed, degree: Int): ByteArray? =
        frame(0x4D, 0x33, degree shr 8, degree, speed.value)

    override fun encodeVerticalPositionRequest(): ByteArray? = frame(0x4D, 0x32)

    // Types 0x41 to 0x44 in MixedDirection's order; the degrees, then the horizontal speed in two
    // bytes and the vertical one in one.
    override fun encodeMove(
        horizontalSpeed: Speed,
        horizontalDegree: Int,
        verticalSpeed: Speed,
        verticalDegree: Int,
        direction: MixedDirection
    ): ByteArray? = frame(
        0x4D, 0x41 + direction.ordinal, horizontalDegree shr 8, horizontalDegree, verticalDegree shr 8,
        verticalDegree, horizontalSpeed.value shr 8, horizontalSpeed.value, verticalSpeed.value
    )

    override fun encodeMacAddress() = frame(0x49, 0x1B)

    override fun encodeBatteryRequest() = frame(0x42, 0x03)

    /**
     * Each character's code becomes one byte, of which frame keeps the low 8 bits. A four-letter
     * name gives four values.
     */
    override fun encodeName(name: String) = frame(0x49, 0x7F, *name.map { it.code }.toIntArray())

    override fun encodeSound(sound: SoundType) = frame(0x42, 0x04, 0xB0 + sound.ordinal)

    /**
     * The time goes in tens of seconds by integer division, so 60 gives 6 and 65 also gives 6.
     */
    override fun encodeConnectionTimeout(timeInSecond: Int) = frame(0x42, 0x02, timeInSecond / 10)

    override fun encodeNotifier(enabled: Boolean) = frame(0x4D, 0xF1, if (enabled) 0xA1 else 0xA0)

    override fun encodeRemoteController(enabled: Boolean) = frame(0x52, 0x01, if (enabled) 0xA1 else 0xA0)

    override fun encodePairing() = frame(0x52, 0x02)

    override fun encodeCancelPairing() = frame(0x52, 0x03)

    override fun encodeLedRequest(): ByteArray? = frame(0x4C, 0x41)

    /**
     * Brightness comes first, then one byte per color code in list order.
     */
    override fun encodeLed(colors: List<LEDColor>, brightnessLevel: Byte): ByteArray? =
        frame(0x4C, 0x40, brightnessLevel.toInt(), *colors.map { it.code.toInt() }.toIntArray())

    /**
     * The pattern's ordinal plus one, so the first pattern goes as 1, followed by the level.
     */
    override fun encodeLightPreset(patternType: LightPatternType, level: Int): ByteArray? =
        frame(0x4C, 0x21, patternType.ordinal + 1, level)

    override fun encodeStopLightPreset(): ByteArray? = frame(0x4C, 0x20)

    // 0x05 0xAF 0x00, the module, the type, 0x00, then the values, at least two of them.
    private fun frame(module: Int, type: Int, vararg values: Int): ByteArray =
        (intArrayOf(0x05, 0xAF, 0x00, module, type, 0x00) + values + IntArray(maxOf(0, 2 - values.size)))
            .map { it.toByte() }.toByteArray()
}
