package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.MotionEvent
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/**
 * Two-string callback that runs keyboardRootLambda5 with captured state; the two strings arriving
 * from the caller are appended after all captured values.
 */
internal class KeyboardRootLambda5(
    val settings: KeyboardSettings,
    val state0: MutableState<Any?>,
    val actionHandler: KeyActionHandler,
    val handler: Handler,
    val state1: MutableState<Boolean>,
    val state2: MutableState<Set<Any>>,
    val state3: MutableState<Boolean>,
    val state4: MutableState<Boolean>,
    val state5: MutableState<Float>,
    val view: View,
    val state6: MutableState<Boolean>,
    val state7: MutableState<Float?>,
    val state8: MutableState<MotionEvent?>
) : Function2<String, String, Unit> {
    public override fun invoke(p1: String, p2: String) {
        // p1 and p2 go last and in the received order, so a caller passing the two strings
        // reversed gets them swapped downstream.
        keyboardRootLambda5(settings, state0, actionHandler, handler, state1, state2, state3, state4,
                state5, view, state6, state7, state8, p1, p2)
    }
}
