package one.aml.securekeyboard.ui

import android.os.Handler
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/**
 * Float provider that runs followSpaceDrag with the captured nullable Float and CharSequence
 * states, the settings and the action handler.
 */
internal class FollowSpaceDrag(
    val spaceMoved: MutableState<Float?>,
    val spaceTextBefore: MutableState<CharSequence?>,
    val handler: Handler,
    val spaceDragging: MutableState<Boolean>,
    val undoLastInsertOnLongPress: MutableState<Boolean>,
    val state4: MutableState<Boolean>,
    val settings: KeyboardSettings,
    val actionHandler: KeyActionHandler,
    val spaceTarget: MutableState<Float>
) : Function0<Float> {
    // Each call recomputes the value from the current state, so repeated reads can return
    // different results.
    public override fun invoke(): Float =
        followSpaceDrag(spaceMoved, spaceTextBefore, handler, spaceDragging, undoLastInsertOnLongPress,
                state4, settings, actionHandler, spaceTarget)
}
