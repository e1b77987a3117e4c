package one.aml.securekeyboard.ui

import android.os.Handler
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/**
 * Wraps captured state, the handler, settings and action handler so keyboardRootLambda10 can run
 * as a no-argument callback; every field is forwarded unchanged.
 */
internal class KeyboardRootLambda10(
    val state0: MutableState<Any?>,
    val state1: MutableState<Any?>,
    val handler: Handler,
    val state2: MutableState<Any?>,
    val state3: MutableState<Any?>,
    val state4: MutableState<Any?>,
    val settings: KeyboardSettings,
    val actionHandler: KeyActionHandler,
    val state5: MutableState<Any?>
) : Function0<Unit> {
    public override fun invoke() {
        // Argument order must match keyboardRootLambda10's parameter order exactly, since several
        // arguments share the same MutableState type.
        keyboardRootLambda10(state0, state1, handler, state2, state3, state4, settings, actionHandler,
                state5)
    }
}
