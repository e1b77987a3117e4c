package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.MotionEvent
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/**
 * Two-string callback that runs showAlternatives with captured state; the two strings arriving
 * from the caller are appended after all captured values.
 */
internal class ShowAlternatives(
    val settings: KeyboardSettings,
    val popupChoices: MutableState<Any?>,
    val actionHandler: KeyActionHandler,
    val handler: Handler,
    val state1: MutableState<Boolean>,
    val heldKeys: MutableState<Set<Any>>,
    val state3: MutableState<Boolean>,
    val state4: MutableState<Boolean>,
    val state5: MutableState<Float>,
    val view: View,
    val state6: MutableState<Boolean>,
    val popupAnchorX: MutableState<Float?>,
    val lastMotion: MutableState<MotionEvent?>
) : Function2<String, String, Unit> {
    /**
     * Nothing checks key or hint here, so empty strings reach showAlternatives as they are. The
     * captured states are read when invoke runs, so writes made after construction are visible
     * downstream.
     */
    public override fun invoke(key: String, hint: String) {
        // key and hint go last and in the received order, so a caller passing the two strings
        // reversed gets them swapped downstream.
        showAlternatives(settings, popupChoices, actionHandler, handler, state1, heldKeys, state3, state4,
                state5, view, state6, popupAnchorX, lastMotion, key, hint)
    }
}
