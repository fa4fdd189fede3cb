package pod.sdk.android.core.protocol.command

import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.LEDColor
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.VerticalDirection

/**
 * Builds the command frames of one kind of pod. A member that returns null has no such command on
 * that pod.
 */
interface CommandEncoder {
    fun buildDeviceInfoRequest(): ByteArray
    fun buildSerialNumberRequest(): ByteArray
    fun buildStatusRequest(): ByteArray?
    fun buildCategoryCommand(category: PivoDeviceCategory, first: Int, second: Int, third: Int): ByteArray?
    fun buildSessionCommand(sessionKey: ByteArray, payload: ByteArray?, mode: Int): ByteArray
    fun buildMoveCommand(version: Int, direction: HorizontalDirection, speed: Speed, time: Int): ByteArray?

    fun encodeStop(): ByteArray
    fun encodeHorizontalSpeeds(version: Int): IntArray?
    fun encodeHorizontalSpeed(version: Int, speed: Speed): ByteArray?
    fun encodeHorizontalPosition(speed: Speed, degree: Int): ByteArray?
    fun encodeHorizontalPositionRequest(): ByteArray?
    fun encodeVerticalMove(direction: VerticalDirection, speed: Speed, degree: Int): ByteArray?
    fun encodeVerticalSpeed(speed: Speed): ByteArray?
    fun encodeVerticalPosition(speed: Speed, degree: Int): ByteArray?
    fun encodeVerticalPositionRequest(): ByteArray?
    fun encodeMove(
        horizontalSpeed: Speed,
        horizontalDegree: Int,
        verticalSpeed: Speed,
        verticalDegree: Int,
        direction: MixedDirection
    ): ByteArray?

    fun encodeMacAddress(): ByteArray
    fun encodeBatteryRequest(): ByteArray
    fun encodeName(name: String): ByteArray
    fun encodeSound(sound: SoundType): ByteArray
    fun encodeConnectionTimeout(timeInSecond: Int): ByteArray
    fun encodeNotifier(enabled: Boolean): ByteArray
    fun encodeRemoteController(enabled: Boolean): ByteArray
    fun encodePairing(): ByteArray
    fun encodeCancelPairing(): ByteArray

    fun encodeLedRequest(): ByteArray?
    fun encodeLed(colors: List<LEDColor>, brightnessLevel: Byte): ByteArray?
    fun encodeLightPreset(patternType: LightPatternType, level: Int): ByteArray?
    fun encodeStopLightPreset(): ByteArray?

    /**
     * Opens the firmware exchange whose chunk frames app.firmware.frame.FirmwareChunker builds:
     * the same 0x55 0x8A header, then 0x00 for the start. The pod answers in the same eight-byte
     * form with its result at index 7.
     */
    fun encodeOtaStart(): ByteArray = byteArrayOf(0x55, 0x8A.toByte(), 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
}
