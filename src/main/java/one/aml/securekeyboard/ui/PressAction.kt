/*
 * Adapts press into a function that takes one key action, so key composables can call it with just
 * the action to run. It holds the same deferred-action slots, handler, undo flag, view and shift
 * states as FireImmediateAction. Because these are shared MutableState holders, a change made
 * through one adapter is seen by the other.
 */
package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

internal class PressAction(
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
     * Forwards the captured holders unchanged and puts the key action last, matching press's
     * parameter order. No value is read or copied here.
     */
    override fun invoke(action: () -> Unit) {
        press(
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
