/*
 * Three shift states, kept in shared MutableState holders by the key actions.
 */
package one.aml.securekeyboard.ui

enum class ShiftMode { OFF, ONCE, LOCKED }
