/*
 * Turns the press helper into a function object of type (() -> Unit) -> Unit. It carries every
 * piece of state press needs, so the caller passes only the action.
 */
package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

internal class PressDeferredAction(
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
     * Calls press with the same arguments, in the same order, as PressKeyAction does. For equal
     * inputs the two classes therefore behave alike, and either can stand in where a
     * single-argument action callback is expected.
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
