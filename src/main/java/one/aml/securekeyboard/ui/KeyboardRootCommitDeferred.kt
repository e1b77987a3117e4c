/*
 * Wraps keyboardRootCommitDeferred as a function object that takes an action. The constructor
 * stores every piece of keyboard state that call needs, and invoke forwards all of it, plus the
 * action, in constructor order.
 */
package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/** Reference to [keyboardRootCommitDeferred] bound to the captured keyboard state. */
public class KeyboardRootCommitDeferred(
    val deferredRunnable: MutableState<Runnable>,
    val mainHandler: Handler,
    val deferredAction: MutableState<() -> Unit>,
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
        // Several fields share a type (three MutableState<Boolean>, two MutableState<ShiftMode>),
        // so swapping two of them here still compiles but hands the wrong state along.
        keyboardRootCommitDeferred(deferredRunnable, mainHandler, deferredAction, undoLastInsertOnLongPress, settings, view, keyActions, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift, action)
    }
}
