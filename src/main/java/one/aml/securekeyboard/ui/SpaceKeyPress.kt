/*
 * Runs the space key's press lifecycle: the down handler, then up on release or cancel if the
 * gesture is cancelled.
 */
package one.aml.securekeyboard.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal suspend fun PressGestureScope.spaceKeyPress(
    latestSpaceHandlers: State<KeyHandlers>,
    offset: Offset,
) {
    latestSpaceHandlers.value.onPressDown?.invoke()
    // Handlers are read again after the wait, so any handlers replaced during the press are the
    // ones that run.
    if (tryAwaitRelease()) {
        latestSpaceHandlers.value.onPressUp?.invoke()
    } else {
        latestSpaceHandlers.value.onCancel?.invoke()
    }
}
