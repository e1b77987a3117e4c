package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/**
 * No-argument callback that runs pickChoice with the action handler, handler, view and
 * captured state, including an Int state.
 */
internal class PickChoice(
    val actionHandler: KeyActionHandler,
    val state0: MutableState<Boolean>,
    val state1: MutableState<Float>,
    val handler: Handler,
    val state2: MutableState<Boolean>,
    val settings: KeyboardSettings,
    val view: View,
    val state3: MutableState<Boolean>,
    val state4: MutableState<Boolean>,
    val state5: MutableState<Float>,
    val popupChoices: MutableState<Any?>,
    val popupIndex: MutableState<Int>
) : Function0<Unit> {
    /**
     * Each call reads the current values of the captured MutableState objects, not values from
     * when this wrapper was built. Only the plain references (actionHandler, handler, settings,
     * view) stay fixed.
     */
    public override fun invoke() {
        // Argument order must follow pickChoice; several Boolean and Float states sit
        // next to each other and would still compile if swapped.
        pickChoice(actionHandler, state0, state1, handler, state2, settings, view, state3,
                state4, state5, popupChoices, popupIndex)
    }
}
