/*
 * Top border color options; KeyboardSettings defaults topBorderColor to CURRENT.
 */
package one.aml.securekeyboard.prefs

enum class TopBorderColor { CURRENT, GRAY, LIGHT_GRAY, WHITE }
