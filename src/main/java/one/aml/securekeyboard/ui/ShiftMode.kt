package one.aml.securekeyboard.ui

/**
 * ONCE covers one character, LOCKED stays until changed.
 */
internal enum class ShiftMode { OFF, ONCE, LOCKED }
