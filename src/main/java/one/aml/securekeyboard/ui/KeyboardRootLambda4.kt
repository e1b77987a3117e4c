package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.prefs.KeyboardSettings

/**
 * Returns a Float computed by keyboardRootLambda4 from the captured settings, view and state, so
 * it can be read lazily as a Float provider.
 */
internal class KeyboardRootLambda4(
    val settings: KeyboardSettings,
    val view: View,
    val state0: MutableState<Any?>,
    val state1: MutableState<Any?>,
    val state2: MutableState<Float?>,
    val handler: Handler,
    val state3: MutableState<Boolean>,
    val state4: MutableState<CharSequence?>
) : Function0<Float> {
    public override fun invoke(): Float {
        // The result is returned as computed, with no clamping or default here.
        val result = keyboardRootLambda4(settings, view, state0, state1, state2, handler, state3,
                state4);
        return result
    }
}
