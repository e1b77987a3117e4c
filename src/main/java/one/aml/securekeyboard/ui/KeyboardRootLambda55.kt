package one.aml.securekeyboard.ui

import android.os.Handler
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/**
 * DisposableEffect body: keyboardRootLambda55 sets up the effect and returns its
 * DisposableEffectResult, whose dispose runs when the effect leaves composition or restarts.
 */
internal class KeyboardRootLambda55(
    val settings: KeyboardSettings,
    val actionHandler: KeyActionHandler,
    val state0: MutableState<Boolean>,
    val state1: MutableState<Float?>,
    val state2: MutableState<MotionEvent?>,
    val handler: Handler,
    val state3: MutableState<Any?>,
    val state4: MutableState<Boolean>,
    val state5: MutableState<String?>,
    val state6: MutableState<SpeechRecognizer?>,
    val state7: MutableState<Boolean>,
    val state8: MutableState<Set<Any>>
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * The scope comes last; the captured SpeechRecognizer state is handed over so the effect can
     * reach the recognizer.
     */
    public override fun invoke(p1: DisposableEffectScope): DisposableEffectResult =
            keyboardRootLambda55(settings, actionHandler, state0, state1, state2, handler, state3, state4,
            state5, state6, state7, state8, p1)
}
