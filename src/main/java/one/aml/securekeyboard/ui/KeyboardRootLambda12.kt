package one.aml.securekeyboard.ui

import android.os.Handler
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/**
 * Same captured set as KeyboardRootLambda10, but forwards to keyboardRootLambda12 instead; the two
 * wrappers are not interchangeable.
 */
internal class KeyboardRootLambda12(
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
        // Argument order must match keyboardRootLambda12's parameters; swapping any two
        // MutableState<Any?> fields still compiles but changes behaviour.
        keyboardRootLambda12(state0, state1, handler, state2, state3, state4, settings, actionHandler,
                state5)
    }
}
