/*
 * Binds the deferred-action slots, handler, settings, view and shift state that
 * fireImmediateWithOptionalUndo takes into a function object that accepts only the action to run.
 */
package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

internal class FireImmediateWithOptionalUndo(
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
     * The action is passed last, after all captured fields in constructor order. Because the
     * fields are MutableState holders, the helper sees deferredAction and deferredRunnable as they
     * are at the moment of this call, not as they were when this object was built.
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
