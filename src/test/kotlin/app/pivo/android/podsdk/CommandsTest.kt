package app.pivo.android.podsdk

import app.firmware.frame.FirmwareChunker
import app.pivo.android.podsdk.manager.PivoDeviceManager
import app.pivo.android.podsdk.model.Battery
import app.pivo.android.podsdk.model.ButtonType
import app.pivo.android.podsdk.model.ChangedSpeed
import app.pivo.android.podsdk.model.ConnectionTimeOut
import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.GoToHorizontalPosition
import app.pivo.android.podsdk.model.GoToVerticalPosition
import app.pivo.android.podsdk.model.HorizontalDirection.LEFT
import app.pivo.android.podsdk.model.HorizontalDirection.RIGHT
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.HorizontalPosition
import app.pivo.android.podsdk.model.LEDColor
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.MacAddress
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.MixedMovement
import app.pivo.android.podsdk.model.Name
import app.pivo.android.podsdk.model.Notifier
import app.pivo.android.podsdk.model.Pairing
import app.pivo.android.podsdk.model.PairingStatus
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.podsdk.model.PivoEvent.*
import app.pivo.android.podsdk.model.RemoteConButton
import app.pivo.android.podsdk.model.RemoteConBypass
import app.pivo.android.podsdk.model.SerialNumber
import app.pivo.android.podsdk.model.Sound
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.SpeedUnit
import app.pivo.android.podsdk.model.VerticalDirection
import app.pivo.android.podsdk.model.VerticalMovement
import app.pivo.android.podsdk.model.VerticalPosition
import app.pivo.android.podsdk.model.callback.OnOTAStatusListener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.pod.internal.core.auth.AuthReply
import sdk.pod.internal.core.update.FirmwareUpdateStatus
import stubs.StandInHost

@RunWith(RobolectricTestRunner::class)
class CommandsTest : PodHarness() {

    @Test
    fun horizontalMovesOnOldPod() {
        connectOld()
        // The old pod's frame uses the shorter old() layout, with the type at index 2 rather than
        // the module layout's bytes at 3 and 4.
        assertArrayEquals(old(0x25, 0x13, 0, 90), sent { sdk.moveHorizontally(RIGHT, 90, Speed(30)) })
        // A continuous move is echoed as a HorizontalMovement of 0 degrees.
        echoes(
            { sdk.moveHorizontally(LEFT, 360, Speed(600)) } to HorizontalMovementEvent(HorizontalMovement(LEFT, Speed(600), 360)),
            { sdk.moveHorizontallyContinuously(RIGHT, Speed(10)) } to HorizontalMovementEvent(HorizontalMovement(RIGHT, Speed(10), 0)),
            { sdk.stop() } to Stop,
            { sdk.setSpeedForHorizontal(Speed(120)) } to SpeedEvent(ChangedSpeed(true, 120))
        )
        // The old pod reports a fixed list of 15 speeds, in seconds per round, without writing
        // anything.
        assertArrayEquals(
            intArrayOf(10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600, 7200, 10800, 21600, 43200),
            sdk.getHorizontalSpeedsInSecPerRound()
        )
        // The old pod has no position commands, so all four calls are dropped silently.
        writeNothing(
            { sdk.gotoHorizontalPosition(Speed(30), 90) }, { sdk.getHorizontalPosition() },
            { sdk.resetPosition() }, { sdk.resetHorizontalPosition() }
        )
    }

    @Test
    fun horizontalMovesOnModulePod() {
        connectModule()
        // Speed(30) in the default unit gives type 0x21 for LEFT, then speed 0, 30 and time 0, 90.
        assertArrayEquals(module(0x4D, 0x21, 0, 30, 0, 90), sent { sdk.moveHorizontally(LEFT, 90, Speed(30)) })
        // On this pod, both resetPosition and resetHorizontalPosition are heard as
        // HorizontalResetToOrigin.
        echoes(
            { sdk.moveHorizontallyContinuously(RIGHT, Speed(20, SpeedUnit.DEGREE_PER_SEC)) } to
                    HorizontalMovementEvent(HorizontalMovement(RIGHT, Speed(20, SpeedUnit.DEGREE_PER_SEC), 0)),
            { sdk.stop() } to Stop,
            { sdk.setSpeedForHorizontal(Speed(300)) } to SpeedEvent(ChangedSpeed(true, 300)),
            { sdk.gotoHorizontalPosition(Speed(40), 180) } to GoToHorizontalPositionEvent(GoToHorizontalPosition(Speed(40), 180)),
            { sdk.resetPosition() } to HorizontalResetToOrigin,
            { sdk.resetHorizontalPosition() } to HorizontalResetToOrigin
        )
        // The request has no values, so frame pads it with two zero bytes.
        assertArrayEquals(module(0x4D, 0x22, 0, 0), sent { sdk.getHorizontalPosition() })
        // The position is read as two big-endian bytes: 0x01 and 0x2C give 256 + 44 = 300.
        assertEquals(HorizontalPositionEvent(HorizontalPosition(300)), reply(module(0x4D, 0x22, 0x01, 0x2C)))
        // On the module pod the call yields the single value 0 instead of the old pod's list.
        assertArrayEquals(intArrayOf(0), sdk.getHorizontalSpeedsInSecPerRound())
    }

    @Test
    fun verticalAndMixedMovesOnModulePodOnly() {
        connectModule()
        // The MixedMovement event lists 300 and 20 before 90 and 30, an order different from the
        // call's arguments.
        echoes(
            { sdk.moveVertically(VerticalDirection.UP, 30, Speed(20)) } to
                    VerticalMovementEvent(VerticalMovement(VerticalDirection.UP, 20, 30)),
            { sdk.setSpeedForVertical(Speed(15)) } to SpeedEvent(ChangedSpeed(false, 15)),
            { sdk.goToVerticalPosition(Speed(10), 45) } to GoToVerticalPositionEvent(GoToVerticalPosition(45, 10)),
            { sdk.move(MixedDirection.RIGHT_DOWN, Speed(20), 30, Speed(300), 90) } to
                    MixedMovementEvent(MixedMovement(MixedDirection.RIGHT_DOWN, 300, 20, 90, 30))
        )
        assertArrayEquals(module(0x4D, 0x32, 0, 0), sent { sdk.getVerticalPosition() })
        // The vertical position is the single byte at index 6. Read as two big-endian bytes, 12
        // and 0 would give 3072, not 12.
        assertEquals(VerticalPositionEvent(VerticalPosition(12)), reply(module(0x4D, 0x32, 12, 0)))
        // The same pod object is reconnected as the old pod, which must drop every vertical and
        // mixed command.
        hangUp()
        connectOld()
        writeNothing(
            { sdk.moveVertically(VerticalDirection.UP, 30, Speed(20)) }, { sdk.setSpeedForVertical(Speed(15)) },
            { sdk.goToVerticalPosition(Speed(10), 45) }, { sdk.getVerticalPosition() },
            { sdk.move(MixedDirection.LEFT_UP, Speed(20), 30, Speed(300), 90) }
        )
    }

    @Test
    fun deviceRequestsOnOldPod() {
        connectOld()
        // The old pod's MAC request is type 27 with three zero values.
        assertArrayEquals(old(27, 0, 0, 0), sent { sdk.requestMacAddress() })
        // Each address byte becomes two uppercase hex digits followed by a space, so the text ends
        // in a space.
        assertEquals(MacAddressEvent(MacAddress("0A 1B 2C 3D 4E 5F ")), reply(old(27, 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F)))
        assertArrayEquals(old(28, 0, 0, 0), sent { sdk.requestSerialNumber() })
        assertEquals(SerialNumberEvent(SerialNumber("P105SHDDEE00")), reply(old(28, 0, 0, 0)))
        assertArrayEquals(old(4, 0, 0, 0), sent { sdk.requestBattery() })
        // The battery level is the old reply's third value byte: 77.
        assertEquals(BatteryEvent(Battery(77)), reply(old(4, 0, 0, 77)))
        echoes({ sdk.changeName("Pivo") } to NameChangedEvent(Name("Pivo")))
    }

    @Test
    fun deviceRequestsOnModulePod() {
        connectModule()
        // The module pod's requests carry no values, so each is padded to two zero bytes.
        assertArrayEquals(module(0x42, 0x01, 0, 0), sent { sdk.requestDeviceInfo() })
        assertArrayEquals(module(0x49, 0x1B, 0, 0), sent { sdk.requestMacAddress() })
        assertEquals(MacAddressEvent(MacAddress("01 02 03 04 05 06 ")), reply(module(0x49, 0x1B, 1, 2, 3, 4, 5, 6)))
        assertArrayEquals(module(0x49, 0x1C, 0, 0), sent { sdk.requestSerialNumber() })
        val serial = module(0x49, 0x1C, 'A'.code, 'B'.code, 'C'.code, 7, 'D'.code, 'E'.code, 0, 0, 0, 0x0A, 0x0B, 0x0C)
        assertEquals(SerialNumberEvent(SerialNumber("ABC7DE0A0B0C")), reply(serial))
        assertArrayEquals(module(0x42, 0x03, 0, 0), sent { sdk.requestBattery() })
        // On the module pod the level is the first value byte: 55.
        assertEquals(BatteryEvent(Battery(55)), reply(module(0x42, 0x03, 55, 0)))
        echoes({ sdk.changeName("Pivo") } to NameChangedEvent(Name("Pivo")))
    }

    @Test
    fun ledsOnModulePodOnly() {
        connectModule()
        assertArrayEquals(module(0x4C, 0x41, 0, 0), sent { sdk.getCurrentLEDColors() })
        // Twelve colors cycle through the first eight LEDColor values.
        val colors = List(12) { LEDColor.values()[it % 8] }
        // The reply lists the 12 color codes and then the brightness, 9, which is the reverse of
        // encodeLed, where the brightness goes first.
        assertEquals(
            CurrentLEDEvent(CurrentLED(9, colors)),
            reply(module(0x4C, 0x41, *colors.map { it.code.toInt() }.toIntArray(), 9))
        )
        // Setting colors is echoed as an event carrying only the brightness, 5.
        echoes(
            { sdk.setLEDColor(CurrentLED(5, listOf(LEDColor.RED, LEDColor.BLUE))) } to LEDSetEvent(app.pivo.android.podsdk.model.SetLED(5)),
            { sdk.runLightPreset(LightPatternType.PatternC, 4) } to LEDPresetEvent(LightPatternType.PatternC, 4),
            { sdk.stopLightPreset() } to LEDStopPreset
        )
        hangUp()
        connectOld()
        writeNothing(
            { sdk.getCurrentLEDColors() }, { sdk.setLEDColor(CurrentLED(5, listOf(LEDColor.RED))) },
            { sdk.runLightPreset(LightPatternType.PatternA, 1) }, { sdk.stopLightPreset() }
        )
    }

    @Test
    fun soundNotifierAndTimeoutOnBothPods() {
        // Each pod type runs in turn, with hangUp between them so the next connect starts from a
        // new PodSdk.
        for (connect in listOf(::connectOld, ::connectModule)) {
            connect()
            echoes(
                { sdk.makeSound(SoundType.SUCCESS) } to SoundEvent(Sound(SoundType.SUCCESS)),
                { sdk.enableNotifier(true) } to NotifierEvent(Notifier(true)),
                { sdk.enableNotifier(false) } to NotifierEvent(Notifier(false)),
                { sdk.setConnectionTimeout(60) } to ConnectionTimeOutEvent(ConnectionTimeOut(60))
            )
            hangUp()
        }
    }

    @Test
    fun remoteControllerOnBothPodsAndRemote() {
        for (connect in listOf(::connectOld, ::connectModule)) {
            connect()
            echoes(
                { sdk.enableRemoteController(true) } to RemoteConBypassEvent(RemoteConBypass(true)),
                { sdk.startPairing() } to RemoteConPairingEvent(Pairing(PairingStatus.STARTED)),
                { sdk.cancelPairing() } to RemoteConPairingEvent(Pairing(PairingStatus.CANCELLED))
            )
            // Remote button frames are six raw bytes without the module header and are heard while
            // either pod is connected.
            assertEquals(RemoteConButtonEvent(RemoteConButton.Mode(true)), reply(bytes(0, 0, 0x05, 0x00, 0x00, 0x0A)))
            assertEquals(
                RemoteConButtonEvent(RemoteConButton.SpeedChange(true, ButtonType.UP, 300)),
                reply(bytes(0, 0, 0x05, 0x00, 0x01, 0x17))
            )
            hangUp()
        }
        // The POD_REMOTE connects without any device-info exchange. Its button frame has a layout
        // of its own, and here it yields the speed 30.
        start(PivoDeviceType.POD_REMOTE)
        await { Heard.CONNECTED in heard.all }
        assertEquals(
            RemoteConButtonEvent(RemoteConButton.SpeedChange(true, ButtonType.UP, 30)),
            reply(bytes(0, 0, 0, 0x52, 0x16, 0, 0x00, 0x03))
        )
    }

    @Test
    fun firmwareIsSentChunkByChunkAsThePodAcknowledges() {
        connectModule()
        val statuses = mutableListOf<FirmwareUpdateStatus>()
        sdk.registerOTAUpdateListener(object : OnOTAStatusListener {
            override fun onFirmwareUpdateStatus(status: FirmwareUpdateStatus) { statuses += status }
        })
        val image = ByteArray(1000) { it.toByte() }
        // The upload starts by writing an 8-byte frame, which the loop then notifies back as the
        // pod's first answer.
        assertArrayEquals(bytes(0x55, 0x8A, 0, 0, 0, 0, 0, 0), sent { sdk.upgradeFirmware(image, 128) })
        var frame = bytes(0x55, 0x8A, 0, 0, 0, 0, 0, 0)
        // A 1000-byte image in 128-byte chunks uses offsets 0, 128, … 896: eight chunks, the last
        // of 104 bytes. Each notified answer must cause the next chunk. Each answer carries offset
        // + 128 in its last two bytes, so 128 gives 0x00, 0x80. The answer built on the last pass
        // is never sent.
        for (offset in 0 until 1000 step 128) {
            assertArrayEquals(FirmwareChunker.buildFrame(image, offset, 128), sent { pod.notify(frame) })
            frame = bytes(0x55, 0x8A, 0x01, 0, 0, 0, 0xAB, 0, 0, (offset + 128) shr 8, offset + 128)
        }
        // The final answer carries 0x03, 0xE8, which is 1000: the whole image.
        reply<FirmwareUpdateEvent>(bytes(0x55, 0x8A, 0x01, 0, 0, 0, 0xAF, 0, 0, 0x03, 0xE8))
        assertEquals(FirmwareUpdateStatus.ALL_FILE_CHUNKS_RECEIVED, statuses.last())
        // Seven chunk answers were notified (for 128 to 896), so seven FILE_CHUNKS_RECEIVED
        // statuses are expected, plus the final one.
        assertEquals(8, statuses.count { it == FirmwareUpdateStatus.FILE_CHUNKS_RECEIVED } + 1)
    }

    @Test
    fun authenticationChallengeKeysTheSessionThatIsPolledUntilStopped() {
        connectModule()
        val challenge = module(0x42, 0x6F, 0x01, 0, 1, 2, 3, 4, 5, 6, 7, 8)
        // The eight challenge bytes form two big-endian values, and the second group of four
        // becomes the challenge's first value.
        assertEquals(AuthenticationEvent(AuthReply.AuthChallenge(0x05060708, 0x01020304)), reply(challenge))
        // The category command carries version 7 from the connect-time PivoPodX(7), followed by
        // three zeros.
        assertArrayEquals(module(0x42, 0x6F, 0x02, 7, 0, 0, 0), sent { sdk.authenticatePod(false) })
        // The manager is reached through PodSdk's private controller field, because the session
        // calls aren't on PodSdk.
        val manager = PodSdk::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(sdk) as PivoDeviceManager
        // The frame has mode 0xC0, then key bytes 5 to 8 and 1 to 4, which match the challenge's
        // two values in AuthChallenge order, then the payload 0x33.
        val session = module(0x42, 0x6F, 0x04, 0xC0, 5, 6, 7, 8, 1, 2, 3, 4, 0x33)
        assertArrayEquals(session, sent { manager.sendSessionData(bytes(0x33)) })
        // With no command given, the same session frame is written again, so the manager repeats
        // it by itself.
        assertArrayEquals(session, sent { })
        manager.stopPolling()
        // After stopPolling, the number of writes must stay the same over a 1.5-second wait.
        val count = pod.written.size
        StandInHost.await(1500) { false }
        assertEquals(count, pod.written.size)
        // After resetSession there is no key, and sending session data writes nothing and reports
        // no failure.
        manager.resetSession()
        writeNothing({ manager.sendSessionData(bytes(0x34)) })
    }
}
