/*
 * Each run deletes via the key action handler's backspace, re-syncs auto-capitalize and shift
 * state from the shared Compose states, then re-posts itself on the main handler after 55 ms. A
 * held backspace therefore keeps deleting until the runnable is removed from that handler's queue,
 * because nothing inside run ends the loop.
 */
package one.aml.securekeyboard.ui

import android.os.Handler
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

internal class BackspaceRepeatRunnable(
    private val keyActions: KeyActionHandler,
    private val mainHandler: Handler,
    private val settings: KeyboardSettings,
    private val shiftSyncSuppressed: MutableState<Boolean>,
    private val page: MutableState<KeyboardPage>,
    private val shift: MutableState<ShiftMode>,
    private val shiftUiFrameScheduled: MutableState<Boolean>,
    private val labelShift: MutableState<ShiftMode>,
) : Runnable {
    override fun run() {
        keyActions.backspace()
        // Shift is re-synced after every single deletion rather than once when the key is
        // released, so shift state follows the text as it shrinks.
        syncAutoCapitalize(
            settings,
            keyActions,
            shiftSyncSuppressed,
            page,
            shift,
            mainHandler,
            shiftUiFrameScheduled,
            labelShift,
        )
        // Re-post itself so deletion keeps repeating until cancelled.
        mainHandler.postDelayed(this, 55L)
    }
}
