/*
 * Draws the letter page as two separate halves of keys, using the left and right row lists from
 * LetterLayouts.splitRows. Each letter key shows its character uppercased when uppercase is set.
 * Its handlers come from onChar, which gets the unchanged layout character and any digit hint. On
 * the third row, a Shift key is added at the start of the left half and a Backspace key at the end
 * of the right half. A marker key in the right half becomes an xD key that responds only to long
 * press through onXd.
 */
package one.aml.securekeyboard.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.KeyboardCapslock
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import one.aml.securekeyboard.layout.LetterLayouts
import one.aml.securekeyboard.prefs.KeyboardLayout
import one.aml.securekeyboard.prefs.KeyboardSettings
import one.aml.securekeyboard.ui.theme.KeyboardPalette

@Composable
internal fun LettersPageSplitContent(
    layout: KeyboardLayout,
    keyHeight: Float,
    palette: KeyboardPalette,
    settings: KeyboardSettings,
    capsLock: Boolean,
    uppercase: Boolean,
    onToggleShift: () -> Unit,
    onChar: (String, String?) -> KeyHandlers,
    onXd: () -> Unit,
    onBackspaceDown: () -> Unit,
    onBackspaceUp: () -> Unit,
) {
    // settings.xdKey is passed to splitRows, and only the right half is checked for the XD_KEY
    // marker.
    val split = LetterLayouts.splitRows(layout, settings.xdKey)
    // Two halves side by side with a gap between them. The third row of the
    // left half starts with Shift, the third row of the right half ends with Backspace.
    Row(Modifier.fillMaxWidth()) {
        // Each half has weight 1 and the spacer has weight 0.42. So each half gets 1/2.42, about
        // 41% of the width, and the gap gets about 17%.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            split.left.forEachIndexed { ri, row ->
                Row(Modifier.fillMaxWidth()) {
                    // ri == 2 is the third row, so a half with fewer than three rows gets no
                    // Shift. Weight 3 against a letter's weight 2 makes Shift one and a half
                    // letters wide.
                    if (ri == 2) {
                        KeyButton(
                            Modifier.weight(3f), keyHeight, palette, settings,
                            icon = if (capsLock) Icons.Rounded.KeyboardCapslock else Icons.Rounded.ArrowUpward,
                            contentDescription = if (capsLock) "Caps lock" else "Shift",
                            fillColor = true, active = uppercase,
                            handlers = KeyHandlers(onTap = onToggleShift),
                        )
                    }
                    row.forEachIndexed { ci, ch ->
                        val display = if (uppercase) ch.uppercase() else ch
                        // Hints appear only on the top row and are matched by column. getOrNull
                        // gives null for columns past the end of the hint list, so those keys show
                        // no hint.
                        val hint = if (ri == 0 && settings.showDigitHints) LetterLayouts.digitHintsLeft.getOrNull(ci) else null
                        KeyButton(
                            Modifier.weight(2f), keyHeight, palette, settings,
                            label = display, hint = hint,
                            handlers = onChar(ch, hint),
                        )
                    }
                }
            }
        }
        // With weight 0.42, the gap grows and shrinks with the keyboard width.
        Spacer(Modifier.weight(0.42f))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            split.right.forEachIndexed { ri, row ->
                Row(Modifier.fillMaxWidth()) {
                    row.forEachIndexed { ci, ch ->
                        if (ch == LetterLayouts.XD_KEY) {
                            // Only onLongPress is set, so this key has no tap handler.
                            KeyButton(
                                Modifier.weight(2f), keyHeight, palette, settings,
                                label = "xD", contentDescription = "xD. Long-press to insert",
                                handlers = KeyHandlers(onLongPress = onXd),
                            )
                        } else {
                            val display = if (uppercase) ch.uppercase() else ch
                            // ci counts from the first key of the right half, so a marker in the
                            // top row also uses up a hint index.
                            val hint = if (ri == 0 && settings.showDigitHints) LetterLayouts.digitHintsRight.getOrNull(ci) else null
                            KeyButton(
                                Modifier.weight(2f), keyHeight, palette, settings,
                                label = display, hint = hint,
                                handlers = onChar(ch, hint),
                            )
                        }
                    }
                    // Backspace is added after the letters so it sits at the far right. onCancel
                    // reuses onBackspaceUp, so a cancelled gesture still ends the press that
                    // onBackspaceDown began.
                    if (ri == 2) {
                        KeyButton(
                            Modifier.weight(3f), keyHeight, palette, settings,
                            icon = Icons.AutoMirrored.Outlined.Backspace, contentDescription = "Backspace",
                            fillColor = true,
                            handlers = KeyHandlers(
                                onPressDown = onBackspaceDown, onPressUp = onBackspaceUp, onCancel = onBackspaceUp,
                            ),
                        )
                    }
                }
            }
        }
    }
}
