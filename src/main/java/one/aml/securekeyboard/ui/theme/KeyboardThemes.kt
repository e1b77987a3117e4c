/*
 * Turns keyboard preferences into the colours and shapes used for drawing. palette builds a
 * complete KeyboardPalette for a skin, borderColor and topBorderColor map border choices to single
 * colours, and keyShape picks a key outline from the keyboard size. The object holds no mutable
 * state, so its functions are pure lookups and can be called in any order. Each when below has no
 * else branch, so it must cover every value of its subject type.
 */
package one.aml.securekeyboard.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import one.aml.securekeyboard.prefs.BorderColor
import one.aml.securekeyboard.prefs.BorderSettings
import one.aml.securekeyboard.prefs.KeyboardAppearance
import one.aml.securekeyboard.prefs.KeyboardSize
import one.aml.securekeyboard.prefs.TopBorderColor

/**
 * Maps skin + border preferences to Compose [Color]s.
 */
object KeyboardThemes {

    /**
     * Shared by every palette as primaryKey. Like every literal here it is an ARGB value, with a
     * leading FF meaning fully opaque.
     */
    private val amlPrimary = Color(0xFF6C5CE7)
    private val amlOnPrimary = Color(0xFFFFFFFF)
    /**
     * Every palette uses this for both foreground and highlightedForeground, so text colour stays
     * the same across skins.
     */
    private val darkText = Color(0xFF202124)

    /**
     * Every skin shares the text and primary-key colours. Skins differ only in background, key,
     * functionalKey, highlightedKey and shadow.
     */
    fun palette(appearance: KeyboardAppearance): KeyboardPalette = when (appearance) {
        // The shadow is always translucent black. Here alpha 0x33 is 51/255, about 20% opacity,
        // which is the strongest of the six skins.
        KeyboardAppearance.PURPLE -> KeyboardPalette(
            background = Color(0xFFEDEAF8), key = Color(0xFFFFFFFF),
            functionalKey = Color(0xFFF0EDF8), highlightedKey = Color(0xFFD9D2FF),
            highlightedForeground = darkText, foreground = darkText,
            primaryKey = amlPrimary, primaryForeground = amlOnPrimary,
            shadow = Color(0x33000000),
        )
        KeyboardAppearance.WHITE -> KeyboardPalette(
            background = Color(0xFFFFFFFF), key = Color(0xFFF5F5F7),
            functionalKey = Color(0xFFE5E5EA), highlightedKey = Color(0xFFD9D2FF),
            highlightedForeground = darkText, foreground = darkText,
            primaryKey = amlPrimary, primaryForeground = amlOnPrimary,
            shadow = Color(0x29000000),
        )
        KeyboardAppearance.GRAY -> KeyboardPalette(
            background = Color(0xFFD5D6DC), key = Color(0xFFF8F8FA),
            functionalKey = Color(0xFFBEC0C8), highlightedKey = Color(0xFFD2CBFF),
            highlightedForeground = darkText, foreground = darkText,
            primaryKey = amlPrimary, primaryForeground = amlOnPrimary,
            shadow = Color(0x2E000000),
        )
        // This skin's shadow alpha of 0x24 (36/255, about 14%) is the lightest of the six.
        KeyboardAppearance.PEARL -> KeyboardPalette(
            background = Color(0xFFF7F4FC), key = Color(0xFFFFFCFF),
            functionalKey = Color(0xFFEFE8F8), highlightedKey = Color(0xFFE0D6F5),
            highlightedForeground = darkText, foreground = darkText,
            primaryKey = amlPrimary, primaryForeground = amlOnPrimary,
            shadow = Color(0x24000000),
        )
        KeyboardAppearance.MINT -> KeyboardPalette(
            background = Color(0xFFE6F7F2), key = Color(0xFFFAFFFD),
            functionalKey = Color(0xFFD4EFE8), highlightedKey = Color(0xFFB8E8DC),
            highlightedForeground = darkText, foreground = darkText,
            primaryKey = amlPrimary, primaryForeground = amlOnPrimary,
            shadow = Color(0x26000000),
        )
        KeyboardAppearance.LIGHT_GRAY -> KeyboardPalette(
            background = Color(0xFFE8E8ED), key = Color(0xFFFBFBFC),
            functionalKey = Color(0xFFDCDCE2), highlightedKey = Color(0xFFD9D2FF),
            highlightedForeground = darkText, foreground = darkText,
            primaryKey = amlPrimary, primaryForeground = amlOnPrimary,
            shadow = Color(0x26000000),
        )
    }

    /**
     * Only settings.color is read, so the other fields of BorderSettings have no effect on the
     * result.
     */
    fun borderColor(settings: BorderSettings): Color = when (settings.color) {
        BorderColor.WHITE -> Color(0xFFFFFFFF)
        BorderColor.GRAY -> Color(0xFF9E9EA3)
        BorderColor.BLACK -> Color(0xFF000000)
        BorderColor.PEARL -> Color(0xFFEDE6F5)
        BorderColor.MINT -> Color(0xFF5CCBB4)
        BorderColor.LIGHT_GRAY -> Color(0xFFD0D0D5)
    }

    /** Color for the top border. */
    fun topBorderColor(color: TopBorderColor): Color = when (color) {
        // CURRENT maps to a fixed near-black value and does not depend on the active skin.
        TopBorderColor.CURRENT -> Color(0xFF1A1A1A)
        // GRAY and LIGHT_GRAY use the same values as the matching entries in borderColor.
        TopBorderColor.GRAY -> Color(0xFF9E9EA3)
        TopBorderColor.LIGHT_GRAY -> Color(0xFFD0D0D5)
        TopBorderColor.WHITE -> Color(0xFFFFFFFF)
    }

    /**
     * MINI_ROUND renders keys as circles, or as pills when [elongated];
     * every other size uses rounded rectangles.
     */
    fun keyShape(size: KeyboardSize, elongated: Boolean = false): Shape =
        if (size != KeyboardSize.MINI_ROUND) RoundedCornerShape(10.dp)
        else if (elongated) RoundedCornerShape(50) else CircleShape
}
