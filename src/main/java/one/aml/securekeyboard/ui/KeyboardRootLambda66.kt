package one.aml.securekeyboard.ui

import android.os.Handler
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/**
 * Float provider that runs keyboardRootLambda66 with the captured nullable Float and CharSequence
 * states, the settings and the action handler.
 */
internal class KeyboardRootLambda66(
    val state0: MutableState<Float?>,
    val state1: MutableState<CharSequence?>,
    val handler: Handler,
    val state2: MutableState<Boolean>,
    val state3: MutableState<Boolean>,
    val state4: MutableState<Boolean>,
    val settings: KeyboardSettings,
    val actionHandler: KeyActionHandler,
    val state5: MutableState<Float>
) : Function0<Float> {
    public override fun invoke(): Float {
        // Each call recomputes the value from the current state, so repeated reads can return
        // different results.
        val result = keyboardRootLambda66(state0, state1, handler, state2, state3, state4, settings,
                actionHandler, state5);
        return result
    }
}
