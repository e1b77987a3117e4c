package one.aml.securekeyboard.ui

import android.os.Handler
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/**
 * Same captured set as BackspacePress, but forwards to backspaceRelease instead; the two
 * wrappers are not interchangeable.
 */
internal class BackspaceRelease(
    val backspaceDelayRunnable: MutableState<Any?>,
    val backspaceRepeatRunnable: MutableState<Any?>,
    val handler: Handler,
    val deferredRunnable: MutableState<Any?>,
    val undoLastInsertOnLongPress: MutableState<Any?>,
    val popupChoices: MutableState<Any?>,
    val settings: KeyboardSettings,
    val actionHandler: KeyActionHandler,
    val heldKeys: MutableState<Any?>
) : Function0<Unit> {
    public override fun invoke() {
        // Argument order must match backspaceRelease's parameters; swapping any two
        // MutableState<Any?> fields still compiles but changes behaviour.
        backspaceRelease(backspaceDelayRunnable, backspaceRepeatRunnable, handler, deferredRunnable,
                undoLastInsertOnLongPress, popupChoices, settings, actionHandler, heldKeys)
    }
}
