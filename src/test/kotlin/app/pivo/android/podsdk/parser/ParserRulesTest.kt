/*
 * Checks, through example frames, how the pod reply parsers turn bytes into events.
 * DeviceReplyParser handles old-pod frames built by old(). ReplyEventParser handles module frames
 * built by module(). AccessoryEventParser, StatusParser, RemoteButtonParser and FrameValidators
 * handle firmware and remote-control frames. Each test builds its own parser, because a parser
 * keeps the last device-info reply and later serial-number replies read from it. A frame of the
 * wrong size, an unknown type or an unmatched value comes back from the event parsers as
 * InvalidReplyEvent.
 */
package app.pivo.android.podsdk.parser

import app.pivo.android.podsdk.bytes
import app.pivo.android.podsdk.model.ButtonType
import app.pivo.android.podsdk.model.ChangedSpeed
import app.pivo.android.podsdk.model.ConnectionTimeOut
import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.Pairing
import app.pivo.android.podsdk.model.PairingStatus
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.PivoEvent
import app.pivo.android.podsdk.model.PivoEvent.InvalidReplyEvent
import app.pivo.android.podsdk.model.PodModel
import app.pivo.android.podsdk.model.RemoteConButton
import app.pivo.android.podsdk.model.RemoteConBypass
import app.pivo.android.podsdk.model.SerialNumber
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.SpeedUnit
import app.pivo.android.podsdk.module
import app.pivo.android.podsdk.old
import device.sdk.core.internal.connection.event.parser.ReplyEventParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import remote.button.FrameValidators
import remote.button.RemoteButtonParser
import remote.status.StatusParser
import sdk.pod.internal.core.auth.AuthReply
import sdk.pod.internal.core.update.FirmwareUpdateStatus.ALL_FILE_CHUNKS_RECEIVED
import sdk.pod.internal.core.update.FirmwareUpdateStatus.INITIATED
import sdk.pod.internal.core.update.FirmwareUpdateStatus.INITIATION_FAILED
import sdk.pod.internal.core.update.FirmwareUpdateStatus.OTA_FAILED

@RunWith(RobolectricTestRunner::class)
class ParserRulesTest {
    private val device = PivoDevice("Pod", "AA:BB:CC:11:22:33")

    /**
     * Uses the event's text as the failure message, so a failed check shows what the frame was
     * parsed into.
     */
    private fun assertInvalid(event: PivoEvent) = assertTrue(event.toString(), event is InvalidReplyEvent)

    @Test
    fun oldPodRepliesBySizeAndType() {
        val parser = DeviceReplyParser(device)
        // Type 0x22 with 10, 0, 5 must give a right turn at speed 20 and 20, while type 0x27 below
        // gives a left turn at speed 300 and 5, so the type sets direction and scaling.
        assertEquals(
            PivoEvent.HorizontalMovementEvent(HorizontalMovement(HorizontalDirection.RIGHT, Speed(20), 20)),
            parser.parse(old(0x22, 10, 0, 5))
        )
        assertEquals(
            PivoEvent.HorizontalMovementEvent(HorizontalMovement(HorizontalDirection.LEFT, Speed(300), 5)),
            parser.parse(old(0x27, 0x17, 0, 5))
        )
        // The same 0x22 reply with one extra byte is rejected, so old-pod replies must match on
        // exact size as well as on type.
        assertInvalid(parser.parse(old(0x22, 10, 0, 5, 0)))
        assertInvalid(parser.parse(old(27, 1, 2, 3, 4, 5)))
        // Type 0x10 is rejected with five payload bytes but parsed with four on the speed line
        // below.
        assertInvalid(parser.parse(old(0x10, 4, 0, 0, 0)))
        assertInvalid(parser.parse(old(0x77, 0, 0, 0)))
        assertInvalid(parser.parse(old(8, 0xB7, 0, 0)))
        assertEquals(PivoEvent.SpeedEvent(ChangedSpeed(true, 8)), parser.parse(old(0x10, 4, 0, 0)))
        // A last byte of 6 comes out as a timeout of 60.
        assertEquals(PivoEvent.ConnectionTimeOutEvent(ConnectionTimeOut(60)), parser.parse(old(0xA1, 0, 0, 6)))
        // The pairing status is read from the last byte: 0 means failed and 1 means succeeded.
        assertEquals(PivoEvent.RemoteConPairingEvent(Pairing(PairingStatus.FAILED)), parser.parse(old(0x53, 0, 0, 0)))
        assertEquals(PivoEvent.RemoteConPairingEvent(Pairing(PairingStatus.SUCCEED)), parser.parse(old(0x53, 0, 0, 1)))
        // Subtype 1 carries eight bytes: bytes 5 to 8 form the first value 0x05060708 and bytes 1
        // to 4 form the second value 0x01020304, each read big-endian.
        assertEquals(
            PivoEvent.AuthenticationEvent(AuthReply.AuthChallenge(0x05060708, 0x01020304)),
            parser.parse(old(111, 1, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8))
        )
        assertEquals(PivoEvent.AuthenticationEvent(AuthReply.AuthNoneState), parser.parse(old(111, 3, 0, 0)))
    }

    @Test
    fun oldPodSerialNumberFollowsTheKeptDeviceInfo() {
        val parser = DeviceReplyParser(device)
        // With no device-info reply seen yet, an empty serial request falls back to the
        // placeholder text.
        assertEquals(PivoEvent.SerialNumberEvent(SerialNumber("No Serial Number Provided")), parser.parse(old(28, 0, 0, 0)))
        // The parser keeps this device-info reply; the serial on the next line then ends in
        // 112233, the last three octets of the address the parser was built with.
        parser.parse(old(3, 0x40, 0x01, 5))
        assertEquals(PivoEvent.SerialNumberEvent(SerialNumber("P405SH112233")), parser.parse(old(28, 0, 0, 0)))
        // An unknown model code, 0x77, still gives a device-info event, with model UNDEFINED and
        // version 6 taken from the last byte.
        assertEquals(
            PivoEvent.DeviceInfoEvent(DeviceInfo(PivoDeviceCategory.PivoPod(6, PodModel.UNDEFINED))),
            parser.parse(old(3, 0x77, 0x01, 6))
        )
        // The letters stay as they are, byte 9 becomes the digit 9, the three 1 bytes are dropped,
        // and 0xAB, 0x0C, 0x01 become two-digit upper-case hex, giving ABC9DEAB0C01.
        val serial = old(28, 'A'.code, 'B'.code, 'C'.code, 9, 'D'.code, 'E'.code, 1, 1, 1, 0xAB, 0x0C, 0x01)
        assertEquals(PivoEvent.SerialNumberEvent(SerialNumber("ABC9DEAB0C01")), parser.parse(serial))
        // Cutting this frame to 14 bytes yields the placeholder, not an invalid event.
        assertEquals(
            PivoEvent.SerialNumberEvent(SerialNumber("No Serial Number Provided")),
            parser.parse(serial.copyOf(14))
        )
    }

    @Test
    fun modulePodRepliesFirstMatchAndExactSizes() {
        val parser = ReplyEventParser(device)
        // Before any device info, a serial request with 12 payload bytes is rejected; after the
        // device info on the next line, 13 bytes give the placeholder.
        assertInvalid(parser.parse(module(0x49, 0x1C, *IntArray(12))))
        parser.parse(module(0x42, 0x01, 0, 6))
        assertEquals(
            PivoEvent.SerialNumberEvent(SerialNumber("No Serial Number Provided")),
            parser.parse(module(0x49, 0x1C, *IntArray(13)))
        )
        // Bypass reply 0x01, 0xA0, 0 means bypass off; the hand-built frame below, which differs
        // by having 0xA1, is rejected.
        assertEquals(PivoEvent.RemoteConBypassEvent(RemoteConBypass(false)), parser.parse(module(0x52, 0x01, 0xA0, 0)))
        assertInvalid(parser.parse(bytes(0x05, 0xAF, 0x52, 0x00, 0x01, 0x00, 0xA1, 0x00)))
        // Speed subtype 0x20 with extra bytes is rejected. Subtype 0x64 gives degrees per second,
        // and subtype 0x34 reads 1, 0 as 256, big-endian.
        assertInvalid(parser.parse(module(0x4D, 0x20, 0, 30, 0, 90, 0)))
        assertEquals(PivoEvent.SpeedEvent(ChangedSpeed(true, 20, SpeedUnit.DEGREE_PER_SEC)), parser.parse(module(0x4D, 0x64, 0, 20)))
        assertEquals(PivoEvent.SpeedEvent(ChangedSpeed(false, 256)), parser.parse(module(0x4D, 0x34, 1, 0)))
        assertEquals(PivoEvent.CurrentLEDEvent(CurrentLED(3, emptyList())), parser.parse(module(0x4C, 0x41, *IntArray(11), 0x20, 3)))
        assertInvalid(parser.parse(module(0x4C, 0x21, 9, 1)))
        assertInvalid(parser.parse(module(0x42, 0x04, 0xB9, 0)))
        assertEquals(PivoEvent.AuthenticationEvent(AuthReply.AuthAccepted), parser.parse(module(0x42, 0x6F, 3, 1, *IntArray(8))))
        assertEquals(
            PivoEvent.RemoteConPairingEvent(Pairing(PairingStatus.PAIRING_SUCCESSFUL)),
            parser.parse(module(0x52, 0xFA, 7, 0))
        )
        assertInvalid(parser.parse(module(0x4D, 0x99, 0, 0)))
    }

    @Test
    fun firmwareRepliesOnBothParsers() {
        // Both parsers must agree on firmware frames: a last byte of 0 or 0xFF in the short frame,
        // or 0xAD or 0xAF in the long one, selects the status.
        for (parser in listOf(ReplyEventParser(device), AccessoryEventParser())) {
            assertEquals(PivoEvent.FirmwareUpdateEvent(INITIATED), parser.parse(bytes(0x55, 0x8A, 0, 0, 0, 0, 0, 0)))
            assertEquals(PivoEvent.FirmwareUpdateEvent(INITIATION_FAILED), parser.parse(bytes(0x55, 0x8A, 0, 0, 0, 0, 0, 0xFF)))
            assertEquals(PivoEvent.FirmwareUpdateEvent(OTA_FAILED), parser.parse(bytes(0x55, 0x8A, 1, 0, 0, 0, 0xAD, 0, 0, 0, 0)))
            // The trailing 3, 0xE8 is 1000; dropping that last byte on the next line makes the
            // frame invalid.
            assertEquals(
                PivoEvent.FirmwareUpdateEvent(ALL_FILE_CHUNKS_RECEIVED),
                parser.parse(bytes(0x55, 0x8A, 1, 0, 0, 0, 0xAF, 0, 0, 3, 0xE8))
            )
            assertInvalid(parser.parse(bytes(0x55, 0x8A, 1, 0, 0, 0, 0xAF, 0, 0, 3)))
        }
        assertInvalid(ReplyEventParser(device).parse(bytes(0x55, 0x8A, 1, 0, 0, 0, 0xAA, 0, 0, 0, 0)))
        val thrown = runCatching { AccessoryEventParser().parse(bytes(0x55, 0x8A, 1, 0, 0, 0, 0xAA, 0, 0, 0, 0)) }
        assertTrue(thrown.exceptionOrNull() is NullPointerException)
    }

    @Test
    fun remoteStatusFrames() {
        val parser = AccessoryEventParser()
        assertEquals(PivoEvent.RemoteConButtonEvent(RemoteConButton.TiltDown(false)), parser.parse(bytes(0, 0, 0, 0x52, 0x14, 0, 1, 0)))
        assertEquals(
            PivoEvent.RemoteConButtonEvent(RemoteConButton.SpeedChange(true, ButtonType.BOTTOM, 0)),
            parser.parse(bytes(0, 0, 0, 0x52, 0x15, 0, 0, 0x09))
        )
        // Unknown button code 0x19 is rejected, and so is a seven-byte frame.
        assertInvalid(parser.parse(bytes(0, 0, 0, 0x52, 0x19, 0, 0, 0)))
        assertInvalid(parser.parse(bytes(0, 0, 0, 0x52, 0x10, 0, 0)))
        // StatusParser itself returns null when index 3 holds 0x42 instead of 0x52.
        assertNull(StatusParser(bytes(0, 0, 0, 0x42, 0x10, 0, 0, 0)).parse())
    }

    @Test
    fun remoteButtonFramesAndSixByteCheck() {
        // Every accepted button frame has 5 at index 2; with 4 there, the parse below returns
        // null.
        assertEquals(RemoteConButton.Mode(false), RemoteButtonParser(bytes(0, 0, 5, 1, 0, 0x0A)).parse())
        assertEquals(RemoteConButton.SpeedChange(true, ButtonType.UP, 20), RemoteButtonParser(bytes(0, 0, 5, 0, 1, 0x12)).parse())
        assertEquals(RemoteConButton.SpeedChange(true, ButtonType.BOTTOM, 10), RemoteButtonParser(bytes(0, 0, 5, 0, 2, 0x11)).parse())
        assertEquals(RemoteConButton.OK(true), RemoteButtonParser(bytes(0, 0, 5, 0, 0x13, 0x01)).parse())
        assertEquals(RemoteConButton.OFF, RemoteButtonParser(bytes(0, 0, 5, 1, 0x14, 0xFF)).parse())
        // Button code 0 gives null whether the last byte is 0x01 or 0x10.
        assertNull(RemoteButtonParser(bytes(0, 0, 5, 0, 0, 0x01)).parse())
        assertNull(RemoteButtonParser(bytes(0, 0, 5, 0, 0, 0x10)).parse())
        assertNull(RemoteButtonParser(bytes(0, 0, 4, 0, 0, 0x0A)).parse())
        // Six-byte frames pass with 0x06 or 0x10 at index 2; a seventh byte fails, and so does
        // 0x07 at index 2.
        assertTrue(FrameValidators.isValid(bytes(0, 0, 0x06, 0, 0, 0)) && FrameValidators.isValid(bytes(0, 0, 0x10, 0, 0, 0)))
        assertTrue(!FrameValidators.isValid(bytes(0, 0, 0x06, 0, 0, 0, 0)) && !FrameValidators.isValid(bytes(0, 0, 0x07, 0, 0, 0)))
    }
}
