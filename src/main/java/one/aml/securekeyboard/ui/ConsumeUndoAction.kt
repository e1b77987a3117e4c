/*
 * Wraps consumeUndoForLongPress as a no-argument function object, so a key can be handed a plain
 * lambda. The undo flag, settings, handler and shift states are captured once at construction and
 * are the same holders the other key actions share.
 */
package one.aml.securekeyboard.ui

import android.os.Handler
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

internal class ConsumeUndoAction(
    private val keyActions: KeyActionHandler,
    private val undoLastInsertOnLongPress: MutableState<Boolean>,
    private val settings: KeyboardSettings,
    private val shiftSyncSuppressed: MutableState<Boolean>,
    private val page: MutableState<KeyboardPage>,
    private val shift: MutableState<ShiftMode>,
    private val mainHandler: Handler,
    private val shiftUiFrameScheduled: MutableState<Boolean>,
    private val labelShift: MutableState<ShiftMode>,
) : () -> Unit {
    /**
     * Every captured value is forwarded in constructor order, with the undo flag second, so the
     * called function can both read the flag and re-sync shift state.
     */
    override fun invoke() {
        consumeUndoForLongPress(
            keyActions,
            undoLastInsertOnLongPress,
            settings,
            shiftSyncSuppressed,
            page,
            shift,
            mainHandler,
            shiftUiFrameScheduled,
            labelShift,
        )
    }
}
