package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.MotionEvent
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/**
 * Runnable form so the work can be posted to a Handler; it runs keyboardRootLambda45 with the
 * captured state, including the last MotionEvent.
 */
internal class KeyboardRootLambda45(
    val state0: MutableState<Boolean>,
    val state1: MutableState<Any?>,
    val state2: MutableState<Float?>,
    val settings: KeyboardSettings,
    val view: View,
    val actionHandler: KeyActionHandler,
    val state3: MutableState<Boolean>,
    val state4: MutableState<Float>,
    val state5: MutableState<Set<Any>>,
    val handler: Handler,
    val state6: MutableState<MotionEvent?>,
    val state7: MutableState<Any?>
) : Runnable {
    public override fun run() {
        // Runs on whatever thread the Runnable is posted to; every argument comes from fields
        // captured at construction.
        keyboardRootLambda45(state0, state1, state2, settings, view, actionHandler, state3, state4,
                state5, handler, state6, state7)
    }
}
