/*
 * Binds keyboardRootScheduleDeferred to the settings, handler, view, key action handler and shared
 * state holders. The result can be called with just the action to schedule.
 */
package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/** Reference to [keyboardRootScheduleDeferred] bound to the captured keyboard state. */
public class KeyboardRootScheduleDeferred(
    val settings: KeyboardSettings,
    val mainHandler: Handler,
    val deferredAction: MutableState<() -> Unit>,
    val deferredRunnable: MutableState<Runnable>,
    val undoLastInsertOnLongPress: MutableState<Boolean>,
    val view: View,
    val keyActions: KeyActionHandler,
    val shiftSyncSuppressed: MutableState<Boolean>,
    val page: MutableState<KeyboardPage>,
    val shift: MutableState<ShiftMode>,
    val shiftUiFrameScheduled: MutableState<Boolean>,
    val labelShift: MutableState<ShiftMode>
) : (() -> Unit) -> Unit {

    override fun invoke(action: () -> Unit) {
        // Arguments go in constructor order. Keep both lists aligned, since the same-typed Boolean
        // and ShiftMode holders would also compile in the wrong order.
        keyboardRootScheduleDeferred(settings, mainHandler, deferredAction, deferredRunnable, undoLastInsertOnLongPress, view, keyActions, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift, action)
    }
}
