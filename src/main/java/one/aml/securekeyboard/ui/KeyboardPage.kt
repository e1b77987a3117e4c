/*
 * Five plain constants, one per keyboard page, with no data or behavior of their own.
 */
package one.aml.securekeyboard.ui

enum class KeyboardPage {
    LETTERS,
    SYMBOLS,
    SYMBOLS_MORE,
    NUMERIC,
    EMOJI,
}
