/*
 * Holds the twelve inputs of the top-level press function and exposes them as a single-argument
 * callable, so key handlers can trigger press with just their action.
 */
package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

internal class PressKeyAction(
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
     * Because the fields are MutableState holders, press sees shift, page, labelShift and the
     * deferred slots as they are when invoked. The argument list matches PressDeferredAction
     * exactly.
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
