package one.aml.securekeyboard.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import one.aml.securekeyboard.prefs.KeyboardSettings
import one.aml.securekeyboard.ui.theme.KeyboardPalette

/**
 * Composable wrapper for a single key drawn by keyboardRootLambda59; text0 and icon may be null,
 * while text1 and text2 are never null.
 */
internal class KeyboardRootLambda59(
    val modifier: Modifier,
    val scale: Float,
    val palette: KeyboardPalette,
    val settings: KeyboardSettings,
    val text0: String?,
    val text1: String,
    val icon: ImageVector?,
    val text2: String,
    val flag0: Boolean,
    val flag1: Boolean,
    val flag2: Boolean,
    val handlers: KeyHandlers,
    val count0: Int,
    val count1: Int,
    val count2: Int
) : Function2<Composer, Int, Unit> {
    public override fun invoke(composer: Composer, flags: Int) {
        // Forwards the modifier, display values, flags and key handlers, then the three counts,
        // with the composer and flags last.
        keyboardRootLambda59(modifier, scale, palette, settings, text0, text1, icon, text2, flag0,
                flag1, flag2, handlers, count0, count1, count2, composer, flags)
    }
}
