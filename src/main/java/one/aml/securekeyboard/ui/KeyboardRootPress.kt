/*
 * Binds keyboardRootPress to a fixed set of keyboard state, so the result can be passed wherever
 * an (() -> Unit) -> Unit is expected and each call supplies only the action.
 */
package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/** Reference to [keyboardRootPress] bound to the captured keyboard state. */
public class KeyboardRootPress(
    val deferredAction: MutableState<() -> Unit>,
    val deferredRunnable: MutableState<Runnable>,
    val mainHandler: Handler,
    val undoLastInsertOnLongPress: MutableState<Boolean>,
    val settings: KeyboardSettings,
    val view: View,
    val keyActions: KeyActionHandler,
    val shiftSyncSuppressed: MutableState<Boolean>,
    val page: MutableState<KeyboardPage>,
    val shift: MutableState<ShiftMode>,
    val shiftUiFrameScheduled: MutableState<Boolean>,
    val labelShift: MutableState<ShiftMode>
) : (() -> Unit) -> Unit {

    override fun invoke(action: () -> Unit) {
        // The MutableState holders are passed, not their values, so each call works on whatever
        // page, shift and flags hold at that moment.
        keyboardRootPress(deferredAction, deferredRunnable, mainHandler, undoLastInsertOnLongPress, settings, view, keyActions, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift, action)
    }
}
