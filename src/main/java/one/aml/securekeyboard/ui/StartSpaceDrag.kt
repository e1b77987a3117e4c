package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.MotionEvent
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/**
 * Runnable form so the work can be posted to a Handler; it runs startSpaceDrag with the
 * captured state, including the last MotionEvent.
 */
internal class StartSpaceDrag(
    val spaceDragging: MutableState<Boolean>,
    val spaceHold: MutableState<Any?>,
    val spaceAnchorX: MutableState<Float?>,
    val settings: KeyboardSettings,
    val view: View,
    val actionHandler: KeyActionHandler,
    val state3: MutableState<Boolean>,
    val spaceTarget: MutableState<Float>,
    val heldKeys: MutableState<Set<Any>>,
    val handler: Handler,
    val lastMotion: MutableState<MotionEvent?>,
    val spaceMoved: MutableState<Any?>
) : Runnable {
    /**
     * The states are read when run() executes, not when posted, so values changed in between are
     * what startSpaceDrag sees. Handler.removeCallbacks matches by identity and needs this same
     * instance.
     */
    public override fun run() {
        // Runs on whatever thread the Runnable is posted to; every argument comes from fields
        // captured at construction.
        startSpaceDrag(spaceDragging, spaceHold, spaceAnchorX, settings, view, actionHandler, state3, spaceTarget,
                heldKeys, handler, lastMotion, spaceMoved)
    }
}
