package one.aml.securekeyboard.ui

import androidx.compose.runtime.Composer
import one.aml.securekeyboard.prefs.KeyboardSettings
import one.aml.securekeyboard.ui.theme.KeyboardPalette

/**
 * Composable content wrapper: captures page, scale, palette, settings, flags, callbacks and
 * counts, then renders through pageContent when Compose invokes it.
 */
internal class PageContent(
    val page: KeyboardPage,
    val scale: Float,
    val palette: KeyboardPalette,
    val settings: KeyboardSettings,
    val shifted: Boolean,
    val capsLock: Boolean,
    val showUpdateDot: Boolean,
    val onShift: Function0<Unit>,
    val onXd: Function0<Unit>,
    val onBackspaceDown: Function0<Unit>,
    val onBackspaceUp: Function0<Unit>,
    val onEnter: Function0<Unit>,
    val onOpenSettings: Function0<Unit>,
    val onSpaceDown: Function0<Unit>,
    val onSpaceUp: Function0<Unit>,
    val onSpaceCancel: Function0<Unit>,
    val onLetter: Function1<Any?, Unit>,
    val onSpaceMove: Function0<Unit>,
    val onSymbol: Function1<Any?, Unit>,
    val onNumber: Function1<Any?, Unit>,
    val onDismissChoices: Function0<Unit>,
    val onLongPress: Function1<Any?, Unit>,
    val onShowPage: Function1<Any?, Unit>,
    val choiceCount: Int,
    val count1: Int,
    val count2: Int,
    val count3: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Each call forwards the values captured at construction, so every recomposition of this
     * instance renders the same page, flags and counts. Showing another page or shift state needs
     * a new PageContent. Argument order must match pageContent's parameters exactly: neighbours
     * such as the Function0 callbacks or count1 to count3 share a type, so a swap still compiles.
     */
    public override fun invoke(composer: Composer, flags: Int) {
        // The composer and flags from Compose are passed last, after every captured value;
        // choiceCount to count3 travel with them as plain Ints.
        pageContent(page, scale, palette, settings, shifted, capsLock, showUpdateDot, onShift, onXd,
                onBackspaceDown, onBackspaceUp, onEnter, onOpenSettings, onSpaceDown, onSpaceUp, onSpaceCancel,
                onLetter, onSpaceMove, onSymbol, onNumber, onDismissChoices, onLongPress, onShowPage, choiceCount,
                count1, count2, count3, composer, flags)
    }
}
