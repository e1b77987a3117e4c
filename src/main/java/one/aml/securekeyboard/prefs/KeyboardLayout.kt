/*
 * Key layouts; the default is AZERTY for French locales, otherwise QWERTY.
 */
package one.aml.securekeyboard.prefs

enum class KeyboardLayout {
    QWERTY,
    AZERTY,
}
