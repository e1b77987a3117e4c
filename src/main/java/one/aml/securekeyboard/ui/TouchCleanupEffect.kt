/*
 * Adapts touchCleanupEffect to the function type that DisposableEffect takes, forwarding twelve
 * captured values plus the effect scope. The states reach it as MutableState holders, so code it
 * runs later, such as at dispose time, can read their values as they stand then.
 */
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
 * DisposableEffect body: touchCleanupEffect sets up the effect and returns its
 * DisposableEffectResult, whose dispose runs when the effect leaves composition or restarts.
 */
internal class TouchCleanupEffect(
    val settings: KeyboardSettings,
    val actionHandler: KeyActionHandler,
    val spaceDragging: MutableState<Boolean>,
    val spaceAnchorX: MutableState<Float?>,
    val lastMotion: MutableState<MotionEvent?>,
    val handler: Handler,
    val spaceHold: MutableState<Any?>,
    val state4: MutableState<Boolean>,
    val voicePartial: MutableState<String?>,
    val recognizer: MutableState<SpeechRecognizer?>,
    val state7: MutableState<Boolean>,
    val heldKeys: MutableState<Set<Any>>
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * The scope goes last, after all captured fields; in Compose it is what offers onDispose for
     * building a DisposableEffectResult, and the result is handed straight back to Compose.
     */
    public override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
            touchCleanupEffect(settings, actionHandler, spaceDragging, spaceAnchorX, lastMotion, handler, spaceHold, state4,
            voicePartial, recognizer, state7, heldKeys, scope)
}
