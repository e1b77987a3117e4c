/*
 * Packages the twelve state holders and services that commitDeferred needs into one object of type
 * (() -> Unit) -> Unit, so a caller supplies only the action to commit.
 */
package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

internal class CommitDeferred(
    private val deferredRunnable: MutableState<Runnable?>,
    private val mainHandler: Handler,
    private val deferredAction: MutableState<(() -> Unit)?>,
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
     * The fields are MutableState containers, not snapshots of their values. As a result,
     * commitDeferred reads and writes the current state at each call rather than the state at
     * construction. Arguments are passed in constructor order, with the action last.
     */
    override fun invoke(action: () -> Unit) {
        commitDeferred(
            deferredRunnable,
            mainHandler,
            deferredAction,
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
