/*
 * Defines the letter key labels for QWERTY and AZERTY, as full rows and as left and right halves
 * for a split display, along with digit hint labels and accented alternatives per base letter.
 * rows and splitRows build new lists on every call. When xdKey is true, the last key of the AZERTY
 * bottom row is XD_KEY instead of an apostrophe; the QWERTY rows do not use the flag.
 */
package one.aml.securekeyboard.layout

import one.aml.securekeyboard.prefs.KeyboardLayout

object LetterLayouts {
    /**
     * The leading control character keeps this label different from every letter label in these
     * rows.
     */
    const val XD_KEY = "\u0001xd"
    const val SPLIT_MIN_WIDTH_DP = 600

    /**
     * Ten hints in key order match the ten keys of each full top row; the five-hint halves match
     * the five-key top rows of splitRows.
     */
    val digitHints: List<String> = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
    val digitHintsLeft: List<String> = listOf("1", "2", "3", "4", "5")
    val digitHintsRight: List<String> = listOf("6", "7", "8", "9", "0")

    /**
     * Keys are lowercase base letters and the lists hold only lowercase forms, including ligatures
     * and ß under their base letters.
     */
    val accentChoices: Map<String, List<String>> = mapOf(
        "a" to listOf("á", "à", "â", "ä", "ã", "å", "æ"),
        "c" to listOf("ç", "ć", "č"),
        "e" to listOf("é", "è", "ê", "ë"),
        "i" to listOf("í", "ì", "î", "ï"),
        "n" to listOf("ñ", "ń"),
        "o" to listOf("ó", "ò", "ô", "ö", "õ", "ø", "œ"),
        "s" to listOf("ś", "š", "ß"),
        "u" to listOf("ú", "ù", "û", "ü"),
        "y" to listOf("ý", "ÿ"),
        "z" to listOf("ź", "ż", "ž"),
    )

    fun rows(layout: KeyboardLayout, xdKey: Boolean = true): List<List<String>> = when (layout) {
        KeyboardLayout.QWERTY -> listOf(
            listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p"),
            listOf("a", "s", "d", "f", "g", "h", "j", "k", "l"),
            listOf("z", "x", "c", "v", "b", "n", "m"),
        )

        // AZERTY rows hold 10, 10 and 7 keys against QWERTY's 10, 9 and 7.
        KeyboardLayout.AZERTY -> listOf(
            listOf("a", "z", "e", "r", "t", "y", "u", "i", "o", "p"),
            listOf("q", "s", "d", "f", "g", "h", "j", "k", "l", "m"),
            listOf("w", "x", "c", "v", "b", "n", if (xdKey) XD_KEY else "'"),
        )
    }

    /**
     * Each half lists its rows top to bottom; left and right rows at the same index form one row
     * of the split keyboard.
     */
    fun splitRows(layout: KeyboardLayout, xdKey: Boolean = true): SplitLetterRows = when (layout) {
        KeyboardLayout.QWERTY -> SplitLetterRows(
            left = listOf(
                listOf("q", "w", "e", "r", "t"),
                listOf("a", "s", "d", "f", "g"),
                listOf("z", "x", "c", "v"),
            ),
            right = listOf(
                listOf("y", "u", "i", "o", "p"),
                listOf("g", "h", "j", "k", "l"),
                listOf("v", "b", "n", "m"),
            ),
        )

        KeyboardLayout.AZERTY -> SplitLetterRows(
            left = listOf(
                listOf("a", "z", "e", "r", "t"),
                listOf("q", "s", "d", "f", "g"),
                listOf("w", "x", "c", "v"),
            ),
            right = listOf(
                listOf("y", "u", "i", "o", "p"),
                listOf("g", "h", "j", "k", "l", "m"),
                listOf("v", "b", "n", if (xdKey) XD_KEY else "'"),
            ),
        )
    }
}
