/*
 * Function object that passes the shared undo flag to disarmUndoForLongPress each time it is
 * invoked.
 */
package one.aml.securekeyboard.ui

import androidx.compose.runtime.MutableState

internal class DisarmUndoAction(
    private val undoLastInsertOnLongPress: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        disarmUndoForLongPress(undoLastInsertOnLongPress)
    }
}
