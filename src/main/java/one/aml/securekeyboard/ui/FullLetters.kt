package one.aml.securekeyboard.ui

import androidx.compose.runtime.Composer
import one.aml.securekeyboard.prefs.KeyboardLayout
import one.aml.securekeyboard.prefs.KeyboardSettings
import one.aml.securekeyboard.ui.theme.KeyboardPalette

/**
 * Composable wrapper that renders a keyboard layout through fullLetters using the
 * captured shift mode, callbacks and counts.
 */
internal class FullLetters(
    val layout: KeyboardLayout,
    val enabled: Boolean,
    val scale: Float,
    val palette: KeyboardPalette,
    val settings: KeyboardSettings,
    val shiftMode: ShiftMode,
    val onToggleShift: Function0<Unit>,
    val onLongPress: Function2<Any?, Any?, Unit>,
    val onXd: Function0<Unit>,
    val onBackspaceDown: Function0<Unit>,
    val onBackspaceUp: Function0<Unit>,
    val onLetter: Function2<Any?, Any?, Unit>,
    val count0: Int,
    val count1: Int
) : Function2<Composer, Int, Unit> {
    public override fun invoke(composer: Composer, flags: Int) {
        // Captured fields go first and the Compose composer and flags last, matching
        // fullLetters's parameter list.
        fullLetters(layout, enabled, scale, palette, settings, shiftMode, onToggleShift, onLongPress, onXd,
                onBackspaceDown, onBackspaceUp, onLetter, count0, count1, composer, flags)
    }
}
