/*
 * Disposal result for a DisposableEffect that tears down the keyboard's timed work when the effect
 * is disposed. Each call gets only the handler and the runnable states it needs.
 */
package one.aml.securekeyboard.ui

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class RepeatAndDeferredCleanup(
    private val mainHandler: Handler,
    private val backspaceDelayRunnable: MutableState<Runnable?>,
    private val backspaceRepeatRunnable: MutableState<Runnable?>,
    private val deferredRunnable: MutableState<Runnable?>,
    private val deferredAction: MutableState<(() -> Unit)?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Backspace repeat is stopped first, then the deferred action is cancelled; the two calls
        // touch separate states.
        stopBackspaceRepeat(mainHandler, backspaceDelayRunnable, backspaceRepeatRunnable)
        cancelDeferredAction(mainHandler, deferredRunnable, deferredAction)
    }
}
