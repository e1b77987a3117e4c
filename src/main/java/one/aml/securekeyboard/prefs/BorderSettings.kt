/*
 * Border on/off, width and tone; stored width snaps to 0.5 or 1.0.
 */
package one.aml.securekeyboard.prefs

data class BorderSettings(
    val enabled: Boolean = false,
    val width: Float = 0.5f,
    val color: BorderColor = BorderColor.GRAY,
)
