/*
 * Border tones; an unknown stored name loads as GRAY.
 */
package one.aml.securekeyboard.prefs

enum class BorderColor {
    WHITE,
    GRAY,
    BLACK,
    PEARL,
    MINT,
    LIGHT_GRAY,
}
