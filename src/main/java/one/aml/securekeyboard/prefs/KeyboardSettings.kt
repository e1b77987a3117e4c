package one.aml.securekeyboard.prefs

/**
 * Keyboard configuration.
 */
data class KeyboardSettings(
    val layout: KeyboardLayout = KeyboardLayout.QWERTY,
    val appearance: KeyboardAppearance = KeyboardAppearance.PURPLE,
    val haptics: Boolean = true,
    val autoCapitalize: Boolean = true,
    val responseSpeed: ResponseSpeed = ResponseSpeed.NORMAL,
    val border: BorderSettings = BorderSettings(),
    val size: KeyboardSize = KeyboardSize.NORMAL,
    val splitView: Boolean = true,
    val showDigitHints: Boolean = true,
    val xdKey: Boolean = true,
    val showUpdateIndicator: Boolean = true,
    val topBorderColor: TopBorderColor = TopBorderColor.CURRENT,
    val returnToLettersAfterSymbol: Boolean = true,
)
