/*
 * Keyboard size options; KeyboardSettings defaults its size field to NORMAL.
 */
package one.aml.securekeyboard.prefs

enum class KeyboardSize { NORMAL, COMPACT, MINI, MINI_ROUND }
