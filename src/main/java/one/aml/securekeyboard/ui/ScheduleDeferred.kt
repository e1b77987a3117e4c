/*
 * Wraps scheduleDeferred as a function object whose only parameter is the action to schedule. The
 * settings, handler, deferred slots and shift state are fixed at construction.
 */
package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

internal class ScheduleDeferred(
    private val settings: KeyboardSettings,
    private val mainHandler: Handler,
    private val deferredAction: MutableState<(() -> Unit)?>,
    private val deferredRunnable: MutableState<Runnable?>,
    private val undoLastInsertOnLongPress: MutableState<Boolean>,
    private val view: View,
    private val keyActions: KeyActionHandler,
    private val shiftSyncSuppressed: MutableState<Boolean>,
    private val page: MutableState<KeyboardPage>,
    private val shift: MutableState<ShiftMode>,
    private val shiftUiFrameScheduled: MutableState<Boolean>,
    private val labelShift: MutableState<ShiftMode>,
) : (() -> Unit) -> Unit {
    /**
     * Arguments go out in constructor order, with settings first and the action last. The holders
     * are shared references, so anything scheduleDeferred writes to deferredRunnable or
     * deferredAction is visible to other objects built on the same MutableState instances.
     */
    override fun invoke(action: () -> Unit) {
        scheduleDeferred(
            settings,
            mainHandler,
            deferredAction,
            deferredRunnable,
            undoLastInsertOnLongPress,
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
