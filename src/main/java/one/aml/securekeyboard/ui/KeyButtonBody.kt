package one.aml.securekeyboard.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import one.aml.securekeyboard.prefs.KeyboardSettings
import one.aml.securekeyboard.ui.theme.KeyboardPalette

/**
 * Composable wrapper for a single key drawn by keyButtonBody; label and icon may be null,
 * while hint and description are never null.
 */
internal class KeyButtonBody(
    val modifier: Modifier,
    val scale: Float,
    val palette: KeyboardPalette,
    val settings: KeyboardSettings,
    val label: String?,
    val hint: String,
    val icon: ImageVector?,
    val description: String,
    val fillColor: Boolean,
    val active: Boolean,
    val primary: Boolean,
    val handlers: KeyHandlers,
    val count0: Int,
    val count1: Int,
    val count2: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The fields are fixed when the wrapper is built, so every call redraws the same key. A
     * changed label, flag or handler needs a new instance.
     */
    public override fun invoke(composer: Composer, flags: Int) {
        // Forwards the modifier, display values, flags and key handlers, then the three counts,
        // with the composer and flags last.
        keyButtonBody(modifier, scale, palette, settings, label, hint, icon, description, fillColor,
                active, primary, handlers, count0, count1, count2, composer, flags)
    }
}
