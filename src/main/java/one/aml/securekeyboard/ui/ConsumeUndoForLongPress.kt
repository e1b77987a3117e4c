/*
 * Binds the nine inputs of consumeUndoForLongPress into a no-argument function object, so it can
 * be handed to code that expects a plain () -> Unit callback.
 */
package one.aml.securekeyboard.ui

import android.os.Handler
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

internal class ConsumeUndoForLongPress(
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
     * Each call forwards the same holder instances. Whatever consumeUndoForLongPress writes to
     * shift, page or the undo flag is therefore seen by every other object built on those
     * MutableState objects.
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
