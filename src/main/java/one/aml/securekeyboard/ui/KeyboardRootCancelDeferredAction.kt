/*
 * Wraps keyboardRootCancelDeferredAction as a () -> Unit object holding the handler and the two
 * deferred-action state holders.
 */
package one.aml.securekeyboard.ui

import android.os.Handler
import androidx.compose.runtime.MutableState

/** Reference to [keyboardRootCancelDeferredAction] bound to the captured deferred-action state. */
public class KeyboardRootCancelDeferredAction(
    val mainHandler: Handler,
    val deferredRunnable: MutableState<Runnable>,
    val deferredAction: MutableState<() -> Unit>
) : () -> Unit {

    override fun invoke() {
        // The holders themselves are passed, not their values, so the call sees their current
        // values.
        keyboardRootCancelDeferredAction(mainHandler, deferredRunnable, deferredAction)
    }
}
