package one.aml.securekeyboard.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

/**
 * Press handler for a key: fires onPressDown immediately, then onPressUp when the
 * finger is released normally or onCancel when the gesture is cancelled.
 */
internal fun keyButtonPress(latestHandlers: State<KeyHandlers>): suspend PressGestureScope.(Offset) -> Unit = {
    latestHandlers.value.onPressDown?.invoke()
    if (tryAwaitRelease()) {
        // tryAwaitRelease returns true only for a normal lift. The handlers are read through
        // latestHandlers at each step, so a recomposition during the press takes effect before
        // release.
        latestHandlers.value.onPressUp?.invoke()
    } else {
        // Cancellation gets onCancel instead of onPressUp, so exactly one of the two runs after
        // onPressDown.
        latestHandlers.value.onCancel?.invoke()
    }
}
