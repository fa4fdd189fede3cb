/*
 * LED values: colours with the byte code a frame uses for each, and the brightness and colours
 * that replies report.
 */
package app.pivo.android.podsdk.model

enum class LightPatternType { PatternA, PatternB, PatternC, PatternD, PatternE, PatternF, PatternG, PatternH }

/**
 * Codes follow declaration order from 0x00, so of(0x03) returns BLUE.
 */
enum class LEDColor(val code: Byte) {
    OFF(0x00), RED(0x01), GREEN(0x02), BLUE(0x03), YELLOW(0x04), CYAN(0x05), MAGENTA(0x06), WHITE(0x07);

    companion object {
        /** Null for a code no colour has. */
        fun of(code: Byte): LEDColor? = values().firstOrNull { it.code == code }
    }
}

data class CurrentLED(val brightnessLevel: Byte, val colors: List<LEDColor>)

data class SetLED(val brightnessLevel: Byte)

data class LEDPreset(val patternType: LightPatternType, val brightnessLevel: Byte)
