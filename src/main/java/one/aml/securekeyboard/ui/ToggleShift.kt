package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/** Runs [toggleShift] with the captured keyboard state. */
public class ToggleShift(
    val settings: KeyboardSettings,
    val view: View,
    val shift: MutableState<*>,
    val labelShift: MutableState<*>,
    val mainHandler: Handler,
    val shiftSyncSuppressed: MutableState<*>,
    val shiftUiFrameScheduled: MutableState<*>,
    val deferredRunnable: MutableState<*>,
    val keyActions: KeyActionHandler,
    val undoLastInsertOnLongPress: MutableState<*>
) : () -> Any? {

    /**
     * This takes no argument, so every input comes from the captured fields. Whatever
     * toggleShift returns is passed through as Any? unchanged, and states captured here
     * are shared with the composition, not snapshotted.
     */
    override fun invoke(): Any? {
        // Argument order follows toggleShift. All states are MutableState<*>, so swapping any two,
        // such as shiftSyncSuppressed and shiftUiFrameScheduled, still compiles.
        return toggleShift(settings, view, shift, labelShift, mainHandler, shiftSyncSuppressed, shiftUiFrameScheduled, deferredRunnable, keyActions, undoLastInsertOnLongPress)
    }
}
