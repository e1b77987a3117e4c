/*
 * Theme colors; two legacy stored names load as PURPLE or WHITE.
 */
package one.aml.securekeyboard.prefs

enum class KeyboardAppearance {
    PURPLE,
    WHITE,
    GRAY,
    PEARL,
    MINT,
    LIGHT_GRAY,
}
