package one.aml.securekeyboard.ui

import androidx.compose.runtime.Composer
import one.aml.securekeyboard.prefs.KeyboardLayout
import one.aml.securekeyboard.prefs.KeyboardSettings
import one.aml.securekeyboard.ui.theme.KeyboardPalette

/**
 * Captures the same fields as KeyboardRootLambda40 but renders through keyboardRootLambda41, so
 * the two are not interchangeable.
 */
internal class KeyboardRootLambda41(
    val layout: KeyboardLayout,
    val enabled: Boolean,
    val scale: Float,
    val palette: KeyboardPalette,
    val settings: KeyboardSettings,
    val shiftMode: ShiftMode,
    val fn0: Function0<Unit>,
    val fn1: Function2<Any?, Any?, Unit>,
    val fn2: Function0<Unit>,
    val fn3: Function0<Unit>,
    val fn4: Function0<Unit>,
    val fn5: Function2<Any?, Any?, Unit>,
    val count0: Int,
    val count1: Int
) : Function2<Composer, Int, Unit> {
    public override fun invoke(composer: Composer, flags: Int) {
        // Parameter order mirrors keyboardRootLambda41; the two Function2 callbacks fn1 and fn5
        // must not be swapped.
        keyboardRootLambda41(layout, enabled, scale, palette, settings, shiftMode, fn0, fn1, fn2, fn3,
                fn4, fn5, count0, count1, composer, flags)
    }
}
