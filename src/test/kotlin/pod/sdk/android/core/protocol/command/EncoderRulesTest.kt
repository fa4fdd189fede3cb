/*
 * Checks the command encoders. BaseCommandBuilder, for old pods, returns null for the position,
 * vertical, LED and mixed-move commands that VariantCommandBuilder and AltCommandBuilder build.
 * Its horizontal speed encoding depends on the firmware version passed in. The tests also check
 * firmware chunk framing, the unsigned byte reader, and that delayedRepeat waits a full period
 * before each run.
 */
package pod.sdk.android.core.protocol.command

import app.codec.bytes.UnsignedIntReader
import app.codec.timing.delayedRepeat
import app.firmware.frame.FirmwareChunker
import app.pivo.android.podsdk.bytes
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.VerticalDirection
import app.pivo.android.podsdk.old
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import pod.sdk.android.core.protocol.command.builder.AltCommandBuilder
import pod.sdk.android.core.protocol.command.builder.BaseCommandBuilder
import pod.sdk.android.core.protocol.command.builder.VariantCommandBuilder

class EncoderRulesTest {

    /**
     * Makes one call per command that only the module builders support; each result must be null
     * from BaseCommandBuilder and non-null from the others.
     */
    private fun commandsTheOldPodLacks(encoder: CommandEncoder) = listOf(
        encoder.buildStatusRequest(), encoder.encodeHorizontalPosition(Speed(30), 90),
        encoder.encodeHorizontalPositionRequest(), encoder.encodeVerticalMove(VerticalDirection.UP, Speed(20), 10),
        encoder.encodeVerticalSpeed(Speed(20)), encoder.encodeVerticalPosition(Speed(20), 10),
        encoder.encodeVerticalPositionRequest(), encoder.encodeMove(Speed(30), 90, Speed(20), 10, MixedDirection.LEFT_UP),
        encoder.encodeLedRequest(), encoder.encodeLed(emptyList(), 1),
        encoder.encodeLightPreset(LightPatternType.PatternA, 1), encoder.encodeStopLightPreset()
    )

    @Test
    fun onlyModulePodsHaveVerticalLedPositionAndMixedCommands() {
        commandsTheOldPodLacks(BaseCommandBuilder()).forEach { assertNull(it) }
        for (encoder in listOf(VariantCommandBuilder(), AltCommandBuilder())) {
            commandsTheOldPodLacks(encoder).forEach { assertNotNull(it) }
            // encodeHorizontalSpeeds returns null for the module builders here, and also for Base
            // at version 4.
            assertNull(encoder.encodeHorizontalSpeeds(5))
        }
    }

    @Test
    fun oldPodSpeedsFollowTheVersion() {
        val encoder = BaseCommandBuilder()
        assertNull(encoder.encodeHorizontalSpeeds(4))
        // At version 4 the speed is halved, 30 to 15, and 90 is sent as given; a left move with
        // 300 sends 75 under type 0x24.
        assertArrayEquals(old(0x26, 15, 0, 90), encoder.buildMoveCommand(4, HorizontalDirection.RIGHT, Speed(30), 90))
        assertArrayEquals(old(0x24, 15, 0, 75), encoder.buildMoveCommand(4, HorizontalDirection.LEFT, Speed(30), 300))
        // Speed 50 encodes as 0x10, 25 at version 4 but as 0x06, 0x14 at version 5; speed 31 gives
        // null at versions 5 and 6.
        assertArrayEquals(old(0x10, 25, 0, 0), encoder.encodeHorizontalSpeed(4, Speed(50)))
        assertArrayEquals(old(0x06, 0x14, 0, 0), encoder.encodeHorizontalSpeed(5, Speed(50)))
        assertNull(encoder.buildMoveCommand(5, HorizontalDirection.RIGHT, Speed(31), 90))
        assertNull(encoder.encodeHorizontalSpeed(6, Speed(31)))
        // The session frame is 0x6F, 0x04, then the given byte 0xC0, then both arrays in order.
        assertArrayEquals(old(0x6F, 0x04, 0xC0, 1, 2, 9), encoder.buildSessionCommand(bytes(1, 2), bytes(9), 0xC0))
    }

    @Test
    fun firmwareChunksAndUnsignedReading() {
        val image = ByteArray(1000) { it.toByte() }
        // The offset comes from the leading bytes 0, 0, 3, 0xC0, which is 960, so with a chunk
        // size of 128 only the last 40 of the 1000 bytes remain.
        val last = FirmwareChunker.frameAtOffset(image, bytes(0, 0, 3, 0xC0, 0x77), 128)
        assertEquals(12 + 40, last.size)
        // The 12-byte header carries the image size 0x3E8 (1000), the offset 960 and the chunk
        // length 40.
        assertArrayEquals(bytes(0x55, 0x8A, 0x01, 0, 0, 3, 0xE8, 0, 0, 3, 0xC0, 40), last.copyOf(12))
        assertArrayEquals(image.copyOfRange(960, 1000), last.copyOfRange(12, 52))
        assertArrayEquals(FirmwareChunker.buildFrame(image, 384, 128), FirmwareChunker.frameAtOffset(image, bytes(0, 0, 1, 0x80), 128))
        assertEquals(384, UnsignedIntReader.bytesToInt(bytes(0x01, 0x80)))
        // Two 0xFF bytes read as 65535, not -1.
        assertEquals(0xFFFF, UnsignedIntReader.bytesToInt(bytes(0xFF, 0xFF)))
        // Writes all four bytes big-endian, even when the top bit is set.
        assertArrayEquals(bytes(0x80, 0, 1, 0x80), UnsignedIntReader.toBigEndianBytes(0x80000180.toInt()))
    }

    @Test
    fun delayedRepeatWaitsAFullPeriodAndStopsWhenCancelled() = runBlocking {
        var runs = 0
        // With a 100 ms period, nothing has run at 50 ms and two runs have happened by 250 ms;
        // after cancel the count stays at 2.
        val job = launch { delayedRepeat(100) { runs++ } }
        delay(50)
        assertEquals(0, runs)
        delay(200)
        assertEquals(2, runs)
        job.cancel()
        delay(250)
        assertEquals(2, runs)
    }
}
