package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.prefs.KeyboardSettings

/**
 * Returns a Float computed by spaceDragDistance from the captured settings, view and state, so
 * it can be read lazily as a Float provider.
 */
internal class SpaceDragDistance(
    val settings: KeyboardSettings,
    val view: View,
    val lastMotion: MutableState<Any?>,
    val spaceHold: MutableState<Any?>,
    val spaceAnchorX: MutableState<Float?>,
    val handler: Handler,
    val spaceDragging: MutableState<Boolean>,
    val spaceTextBefore: MutableState<CharSequence?>
) : Function0<Float> {
    // The result is returned as computed, with no clamping or default here.
    public override fun invoke(): Float =
        spaceDragDistance(settings, view, lastMotion, spaceHold, spaceAnchorX, handler, spaceDragging,
                spaceTextBefore)
}
