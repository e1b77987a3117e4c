package one.aml.securekeyboard.ui

import android.os.Handler
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/**
 * Wraps captured state, the handler, settings and action handler so backspacePress can run
 * as a no-argument callback; every field is forwarded unchanged.
 */
internal class BackspacePress(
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
        // Argument order must match backspacePress's parameter order exactly, since several
        // arguments share the same MutableState type.
        backspacePress(backspaceDelayRunnable, backspaceRepeatRunnable, handler, deferredRunnable,
                undoLastInsertOnLongPress, popupChoices, settings, actionHandler, heldKeys)
    }
}
