package one.aml.securekeyboard.ui

import android.os.Handler
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/** Forwards the received text, together with the captured keyboard state, to [commitNumber]. */
public class CommitNumber(
    val keyActions: KeyActionHandler,
    val settings: KeyboardSettings,
    val page: MutableState<*>,
    val mainHandler: Handler,
    val shiftSyncSuppressed: MutableState<*>,
    val shift: MutableState<*>,
    val shiftUiFrameScheduled: MutableState<*>,
    val labelShift: MutableState<*>,
    val undoLastInsertOnLongPress: MutableState<*>
) : (String) -> Any? {

    /**
     * The capture set matches the one in CommitSymbol, but the call
     * goes to commitNumber. Keep the argument order in step with that function, because the
     * star-typed states would let a swap compile silently.
     */
    override fun invoke(text: String): Any? {
        return commitNumber(keyActions, settings, page, mainHandler, shiftSyncSuppressed, shift, shiftUiFrameScheduled, labelShift, undoLastInsertOnLongPress, text)
    }
}
