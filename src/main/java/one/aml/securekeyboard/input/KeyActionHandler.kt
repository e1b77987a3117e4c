/*
 * Turns key presses into edits on the focused editor, fetching the InputConnection and EditorInfo
 * from the providers on every call and returning early (or null) when no connection is available.
 * Text goes through commitText, which wraps each commit in a batch edit. The xD key reads one
 * character on each side of the cursor, lets resolveXdAction choose between inserting and sending,
 * and when sending tries editor actions in a fixed preference order. Cursor moves read up to
 * MAX_CURSOR_SCAN_CHARS characters on each side, compute a target offset inside that window, and
 * map it back to a field position through windowStart. The companion's decision functions take no
 * connection.
 */
package one.aml.securekeyboard.input

import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection

class KeyActionHandler(
    private val connectionProvider: () -> InputConnection?,
    private val editorInfoProvider: () -> EditorInfo?,
) {
    /**
     * The finally block closes the batch even if the commit throws, so the edit is never left
     * open; cursor position 1 places the cursor after the committed text.
     */
    fun commitText(text: String) {
        val connection = connectionProvider() ?: return
        connection.beginBatchEdit()
        try {
            connection.commitText(text, 1)
        } finally {
            connection.endBatchEdit()
        }
    }

    fun commitXd() {
        val connection = connectionProvider() ?: return
        val beforeCursor = connection.getTextBeforeCursor(1, 0)
        val afterCursor = connection.getTextAfterCursor(1, 0)
        // getSelectedText may return null when nothing is selected, which counts as no selection
        // here.
        val hasSelection = !connection.getSelectedText(0).isNullOrEmpty()
        val action = resolveXdAction(
            beforeCursor = beforeCursor,
            afterCursor = afterCursor,
            hasSelection = hasSelection,
        )
        when (action) {
            is XdAction.Send -> {
                // Only an empty field with no selection reaches this branch: "xD" is typed and
                // then the editor is asked to submit.
                commitText("xD")
                performSendPreferring()
            }

            is XdAction.Insert -> commitText(action.text)
        }
    }

    /**
     * Tries the editor's own action first, then SEND, GO and DONE, stopping at the first one the
     * editor reports as handled; distinct drops the repeat when the editor's action is already one
     * of them. If none is handled, the committed text simply stays.
     */
    private fun performSendPreferring() {
        val connection = connectionProvider() ?: return
        val info = editorInfoProvider()
        val action = info?.imeOptions?.and(EditorInfo.IME_MASK_ACTION) ?: EditorInfo.IME_ACTION_NONE
        val preferred = buildList<Int> {
            if (action != EditorInfo.IME_ACTION_NONE) add(action)
            add(EditorInfo.IME_ACTION_SEND)
            add(EditorInfo.IME_ACTION_GO)
            add(EditorInfo.IME_ACTION_DONE)
        }.distinct()
        for (action in preferred) {
            if (connection.performEditorAction(action)) return
        }
    }

    fun backspace() {
        val connection = connectionProvider() ?: return
        val selected = connection.getSelectedText(0)
        // Committing an empty string replaces the selection, so one press deletes the whole
        // selection.
        if (!selected.isNullOrEmpty()) {
            connection.commitText("", 1)
            return
        }
        val beforeCursor = connection.getTextBeforeCursor(2, 0)
        if (beforeCursor.isNullOrEmpty()) return

        // Reads two characters so that a surrogate pair (for example an emoji stored as high plus
        // low surrogate) is removed whole instead of leaving half a pair behind.
        val deleteCount = if (
            beforeCursor.length >= 2 &&
            Character.isHighSurrogate(beforeCursor[beforeCursor.length - 2]) &&
            Character.isLowSurrogate(beforeCursor[beforeCursor.length - 1])
        ) {
            2
        } else {
            1
        }
        connection.deleteSurroundingText(deleteCount, 0)
    }

    fun performEditorActionOrNewline() {
        val connection = connectionProvider() ?: return
        val info = editorInfoProvider()
        val action = info?.imeOptions?.and(EditorInfo.IME_MASK_ACTION) ?: EditorInfo.IME_ACTION_NONE
        val multiline = ((info?.inputType ?: 0) and
            (InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE)) != 0
        val noEnterAction = ((info?.imeOptions ?: 0) and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
        // Multi-line fields and editors that ask for no enter action get a newline; a single-line
        // field with, say, IME_ACTION_SEARCH runs the search instead.
        if (multiline || noEnterAction || action == EditorInfo.IME_ACTION_NONE) {
            commitText("\n")
            return
        }
        val handled = connection.performEditorAction(action)
        // An editor that rejects its own action still gets a newline, so the key is never silently
        // ignored.
        if (!handled) {
            commitText("\n")
        }
    }

    fun moveCursorBy(delta: Int) {
        if (delta == 0) return
        val connection = connectionProvider() ?: return
        // Offsets count only text within the scan window; with more than 10000 chars before the
        // cursor, the window's start in the field is added before the selection is set.
        val before = connection.getTextBeforeCursor(MAX_CURSOR_SCAN_CHARS, 0) ?: ""
        val after = connection.getTextAfterCursor(MAX_CURSOR_SCAN_CHARS, 0) ?: ""
        val current = before.length
        // The target is clamped to the text that was read: with before "abc", after "de" and delta
        // 10, the target is 5, the end of "de".
        val target = (current + delta).coerceIn(0, before.length + after.length)
        if (target == current) return
        val start = windowStart(connection, before)
        connection.setSelection(start + target, start + target)
    }

    fun moveCursorByHardLines(lineDelta: Int) {
        if (lineDelta == 0) return
        val connection = connectionProvider() ?: return
        val before = connection.getTextBeforeCursor(MAX_CURSOR_SCAN_CHARS, 0) ?: ""
        val after = connection.getTextAfterCursor(MAX_CURSOR_SCAN_CHARS, 0) ?: ""
        // The cursor sits at before.length in this joined text, which is why current is taken from
        // before alone.
        val text = buildString {
            append(before)
            append(after)
        }
        val current = before.length
        val target = spaceScrubMoveByHardLines(text, current, lineDelta)
        if (target == current) return
        val start = windowStart(connection, before)
        connection.setSelection(start + target, start + target)
    }

    /** Where the text read before the cursor starts in the field; 0 when the editor can't tell. */
    private fun windowStart(connection: InputConnection, before: CharSequence): Int {
        val extracted = connection.getExtractedText(ExtractedTextRequest(), 0) ?: return 0
        // The extracted selection start plus startOffset is the cursor's position in the field;
        // subtracting the window length gives where the window begins, e.g. cursor at 12000 with
        // 10000 chars read gives 2000.
        return extracted.startOffset + minOf(extracted.selectionStart, extracted.selectionEnd) - before.length
    }

    fun textBeforeCursor(max: Int = 64): CharSequence? =
        connectionProvider()?.getTextBeforeCursor(max, 0)

    fun sendDownUpKeyEvent(keyCode: Int) {
        val connection = connectionProvider() ?: return
        // Each event is built from only an action and a key code, so it carries no meta state.
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    companion object {
        private const val MAX_CURSOR_SCAN_CHARS = 10000

        /**
         * Examples: before "hello" gives Insert(" xD"), before "hi " gives Insert("xD"), and an
         * empty field with no selection gives Send. A selection with no text around it still
         * inserts.
         */
        fun resolveXdAction(
            beforeCursor: CharSequence?,
            afterCursor: CharSequence?,
            hasSelection: Boolean,
        ): XdAction {
            val emptyField =
                !hasSelection && beforeCursor.isNullOrEmpty() && afterCursor.isNullOrEmpty()
            if (emptyField) {
                return XdAction.Send
            }

            val needLeadingSpace =
                !beforeCursor.isNullOrEmpty() && !beforeCursor.last().isWhitespace()
            return XdAction.Insert(if (needLeadingSpace) " xD" else "xD")
        }

        /**
         * Move to the same visible column on the prev/next newline-separated
         * line, without soft-wrapping.
         */
        fun spaceScrubMoveByHardLines(text: String, offset: Int, lineDelta: Int): Int {
            if (lineDelta == 0 || text.isEmpty()) return offset.coerceIn(0, text.length)

            var resolved = offset.coerceIn(0, text.length)
            val direction = if (lineDelta > 0) 1 else -1
            val steps = kotlin.math.abs(lineDelta)

            repeat(steps) {
                val lineStart = if (resolved == 0) {
                    0
                } else {
                    // Searching from resolved - 1 makes a newline directly before the cursor mark
                    // the start of the current line.
                    text.lastIndexOf('\n', startIndex = resolved - 1) + 1
                }
                val lineEnd = text.indexOf('\n', resolved).let { if (it < 0) text.length else it }
                // Columns count chars, so tabs or wide glyphs are not measured by screen width.
                val visibleColumn = resolved - lineStart

                if (direction > 0) {
                    // On the last line this step and every later one leave the offset unchanged.
                    if (lineEnd >= text.length) return@repeat
                    val nextStart = lineEnd + 1
                    val nextEnd = text.indexOf('\n', nextStart).let { if (it < 0) text.length else it }
                    // In "ab\ncdef" moving down from offset 1 (column 1) gives nextStart 3, so the
                    // result is 4, just after "c"; a shorter next line clamps to its end.
                    resolved = (nextStart + visibleColumn).coerceIn(nextStart, nextEnd)
                } else {
                    if (lineStart == 0) return@repeat
                    val prevEnd = lineStart - 1
                    // In "ab\ncdef" moving up from offset 6 (column 3) gives prevStart 0 and
                    // prevEnd 2, so the result clamps to 2, the end of "ab".
                    val prevStart = if (prevEnd == 0) 0 else text.lastIndexOf('\n', prevEnd - 1) + 1
                    resolved = (prevStart + visibleColumn).coerceIn(prevStart, prevEnd)
                }
            }

            return resolved
        }
    }
}
