package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/** Forwards the received text, together with the captured keyboard state, to [commitLetter]. */
public class CommitLetter(
    val settings: KeyboardSettings,
    val popupChoices: MutableState<*>,
    val disarmUndo: Function0<*>,
    val view: View,
    val keyActions: KeyActionHandler,
    val deferredAction: MutableState<*>,
    val mainHandler: Handler,
    val deferredRunnable: MutableState<*>,
    val undoLastInsertOnLongPress: MutableState<*>,
    val shiftSyncSuppressed: MutableState<*>,
    val page: MutableState<*>,
    val shift: MutableState<*>,
    val shiftUiFrameScheduled: MutableState<*>,
    val labelShift: MutableState<*>
) : (String) -> Any? {

    /**
     * Fourteen captured values precede the text here, and their order differs from the other
     * lambdas, since disarmUndo and view sit between the states. Any reordering must match
     * commitLetter's parameter list exactly, because star-typed states will not catch a
     * mismatch.
     */
    override fun invoke(text: String): Any? {
        return commitLetter(settings, popupChoices, disarmUndo, view, keyActions, deferredAction, mainHandler, deferredRunnable, undoLastInsertOnLongPress, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift, text)
    }
}
