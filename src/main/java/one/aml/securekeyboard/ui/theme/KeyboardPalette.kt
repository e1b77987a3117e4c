package one.aml.securekeyboard.ui.theme

import androidx.compose.ui.graphics.Color

/** Resolved colours for one keyboard skin. */
data class KeyboardPalette(
    val background: Color,
    val key: Color,
    val functionalKey: Color,
    val highlightedKey: Color,
    val highlightedForeground: Color,
    val foreground: Color,
    val primaryKey: Color,
    val primaryForeground: Color,
    val shadow: Color,
)
