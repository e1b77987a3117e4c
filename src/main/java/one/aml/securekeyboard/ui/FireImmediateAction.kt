/*
 * Adapts fireImmediateWithOptionalUndo into a function that takes one key action. The
 * deferred-action slots, main handler, undo flag, settings, view, key handler and shift states are
 * captured once, so callers pass only the action. It has the same shape and captured values as
 * PressAction and differs only in the top-level function it forwards to.
 */
package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

internal class FireImmediateAction(
    private val deferredAction: MutableState<(() -> Unit)?>,
    private val deferredRunnable: MutableState<Runnable?>,
    private val mainHandler: Handler,
    private val undoLastInsertOnLongPress: MutableState<Boolean>,
    private val settings: KeyboardSettings,
    private val view: View,
    private val keyActions: KeyActionHandler,
    private val shiftSyncSuppressed: MutableState<Boolean>,
    private val page: MutableState<KeyboardPage>,
    private val shift: MutableState<ShiftMode>,
    private val shiftUiFrameScheduled: MutableState<Boolean>,
    private val labelShift: MutableState<ShiftMode>,
) : (() -> Unit) -> Unit {
    /**
     * The action goes last, after all captured state. The deferred states are passed as
     * MutableState holders rather than their current values, so the called function can read and
     * replace the pending action and runnable.
     */
    override fun invoke(action: () -> Unit) {
        fireImmediateWithOptionalUndo(
            deferredAction,
            deferredRunnable,
            mainHandler,
            undoLastInsertOnLongPress,
            settings,
            view,
            keyActions,
            shiftSyncSuppressed,
            page,
            shift,
            shiftUiFrameScheduled,
            labelShift,
            action,
        )
    }
}
