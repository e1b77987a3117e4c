/*
 * Response speed options; KeyboardSettings defaults its responseSpeed field to NORMAL.
 */
package one.aml.securekeyboard.prefs

enum class ResponseSpeed { NORMAL, FAST, FASTEST }
