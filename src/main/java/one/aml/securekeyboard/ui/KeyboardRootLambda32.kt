package one.aml.securekeyboard.ui

import androidx.compose.runtime.Composer
import one.aml.securekeyboard.prefs.KeyboardSettings
import one.aml.securekeyboard.ui.theme.KeyboardPalette

/**
 * Composable content wrapper: captures page, scale, palette, settings, flags, callbacks and
 * counts, then renders through keyboardRootLambda32 when Compose invokes it.
 */
internal class KeyboardRootLambda32(
    val page: KeyboardPage,
    val scale: Float,
    val palette: KeyboardPalette,
    val settings: KeyboardSettings,
    val flag0: Boolean,
    val flag1: Boolean,
    val flag2: Boolean,
    val fn0: Function0<Unit>,
    val fn1: Function0<Unit>,
    val fn2: Function0<Unit>,
    val fn3: Function0<Unit>,
    val fn4: Function0<Unit>,
    val fn5: Function0<Unit>,
    val fn6: Function0<Unit>,
    val fn7: Function0<Unit>,
    val fn8: Function0<Unit>,
    val fn9: Function1<Any?, Unit>,
    val fn10: Function0<Unit>,
    val fn11: Function1<Any?, Unit>,
    val fn12: Function1<Any?, Unit>,
    val fn13: Function0<Unit>,
    val fn14: Function1<Any?, Unit>,
    val fn15: Function1<Any?, Unit>,
    val count0: Int,
    val count1: Int,
    val count2: Int,
    val count3: Int
) : Function2<Composer, Int, Unit> {
    public override fun invoke(composer: Composer, flags: Int) {
        // The composer and flags from Compose are passed last, after every captured value; count0
        // to count3 travel with them as plain Ints.
        keyboardRootLambda32(page, scale, palette, settings, flag0, flag1, flag2, fn0, fn1, fn2, fn3,
                fn4, fn5, fn6, fn7, fn8, fn9, fn10, fn11, fn12, fn13, fn14, fn15, count0, count1, count2,
                count3, composer, flags)
    }
}
