/*
 * Remote-controller values: which button changed and whether it is pressed, whether the bypass is
 * connected, and the pairing stages. They reach apps through the three RemoteCon events and
 * OnRemoteControllerListener.
 */
package app.pivo.android.podsdk.model

enum class ButtonType { UP, BOTTOM }

sealed class RemoteConButton {
    data class Mode(val pressed: Boolean) : RemoteConButton()
    data class OK(val pressed: Boolean) : RemoteConButton()
    data class Pause(val pressed: Boolean) : RemoteConButton()
    data class LeftContinuous(val pressed: Boolean) : RemoteConButton()
    data class RightContinuous(val pressed: Boolean) : RemoteConButton()
    data class Left(val pressed: Boolean) : RemoteConButton()
    data class Right(val pressed: Boolean) : RemoteConButton()
    object OFF : RemoteConButton()
    /**
     * Besides the pressed flag, it says which speed button, UP or BOTTOM, was used and carries a
     * speed.
     */
    data class SpeedChange(val pressed: Boolean, val type: ButtonType, val speed: Int) : RemoteConButton()
    data class TiltUp(val pressed: Boolean) : RemoteConButton()
    data class TiltDown(val pressed: Boolean) : RemoteConButton()
}

data class RemoteConBypass(val connected: Boolean)

enum class PairingStatus {
    STARTED, CANCELLED, FAILED, SUCCEED,
    POWER_PRESSED_3_TIMES, POWER_PRESSED_IN_PAIRING, BACK_TO_NORMAL, PAIRING_SUCCESSFUL
}

data class Pairing(val status: PairingStatus)
