/*
 * Motion values: axis directions, a Speed with its unit, and the results of movement replies,
 * where the vertical ones keep byte-sized values.
 */
package app.pivo.android.podsdk.model

enum class HorizontalDirection { RIGHT, LEFT }

enum class VerticalDirection { UP, DOWN }

enum class MixedDirection { RIGHT_UP, RIGHT_DOWN, LEFT_UP, LEFT_DOWN }

enum class SpeedUnit { SEC_PER_ROUND, DEGREE_PER_SEC }

/**
 * The old pod's encoder reads only value, and before version 5 it sends it halved, so Speed(30)
 * goes out as 15.
 */
data class Speed(val value: Int, val unit: SpeedUnit = SpeedUnit.SEC_PER_ROUND)

/**
 * A speed change reported by the pod; flag is false for the vertical axis.
 */
data class ChangedSpeed(val flag: Boolean, val speed: Int, val unit: SpeedUnit = SpeedUnit.SEC_PER_ROUND)

data class HorizontalMovement(val direction: HorizontalDirection, val speed: Speed, val time: Int)

data class HorizontalPosition(val degree: Int)

data class GoToHorizontalPosition(val speed: Speed, val degree: Int)

data class VerticalMovement(val direction: VerticalDirection, val speed: Int, val degree: Byte)

data class VerticalPosition(val degree: Byte)

/**
 * Unlike GoToHorizontalPosition, degree comes first here and speed is a byte.
 */
data class GoToVerticalPosition(val degree: Int, val speed: Byte)

data class MixedMovement(
    val direction: MixedDirection,
    val poise: Int,
    val poiseSpeed: Byte,
    val horizontal: Int,
    val vertical: Int
)
