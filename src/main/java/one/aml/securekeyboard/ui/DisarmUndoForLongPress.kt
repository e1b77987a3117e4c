/*
 * Adapts disarmUndoForLongPress to a no-argument callback bound to one undo-flag holder.
 */
package one.aml.securekeyboard.ui

import androidx.compose.runtime.MutableState

internal class DisarmUndoForLongPress(
    private val undoLastInsertOnLongPress: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        disarmUndoForLongPress(undoLastInsertOnLongPress)
    }
}
