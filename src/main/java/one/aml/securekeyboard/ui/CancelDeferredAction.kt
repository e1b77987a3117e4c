/*
 * Wraps cancelDeferredAction as a no-argument function object that carries its handler and both
 * deferred-state holders.
 */
package one.aml.securekeyboard.ui

import android.os.Handler
import androidx.compose.runtime.MutableState

internal class CancelDeferredAction(
    private val mainHandler: Handler,
    private val deferredRunnable: MutableState<Runnable?>,
    private val deferredAction: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        cancelDeferredAction(mainHandler, deferredRunnable, deferredAction)
    }
}
