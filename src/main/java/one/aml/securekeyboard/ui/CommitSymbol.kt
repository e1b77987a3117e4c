package one.aml.securekeyboard.ui

import android.os.Handler
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/** Forwards the received text, together with the captured keyboard state, to [commitSymbol]. */
public class CommitSymbol(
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
     * The constructor fields are passed to commitSymbol in a fixed positional order, with
     * the received text last. The states are typed only as MutableState of star, so swapping two
     * fields still compiles but hands the wrong state to the callee.
     */
    override fun invoke(text: String): Any? {
        return commitSymbol(keyActions, settings, page, mainHandler, shiftSyncSuppressed, shift, shiftUiFrameScheduled, labelShift, undoLastInsertOnLongPress, text)
    }
}
