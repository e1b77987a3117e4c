/*
 * Draws one keyboard key and turns touches on it into calls on its KeyHandlers. KeyButton replaces
 * a missing hint or description with an empty string and runs KeyButtonBody with the current
 * composer; keyButtonBody runs KeyButtonContent the same way with the composer it is handed.
 * KeyButtonContent picks fill and text colours from the palette by state, sizes the label and hint
 * from keyHeight, and adds a border and semantics when they are set. It installs a tap detector
 * only if some handler is non-null. Handlers are read through rememberUpdatedState, so a gesture
 * already in progress calls the lambdas of the latest composition.
 */
package one.aml.securekeyboard.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import one.aml.securekeyboard.prefs.KeyboardSettings
import one.aml.securekeyboard.ui.theme.KeyboardPalette
import one.aml.securekeyboard.ui.theme.KeyboardThemes

/**
 * One key. Presses reach [handlers] through keyButtonPress (onPressDown, then onPressUp or
 * onCancel); taps and long presses reach onTap and onLongPress. A key with no handler at all takes
 * no touches, so a gesture detector placed on [modifier] sees them instead.
 */
@Composable
internal fun KeyButton(
    modifier: Modifier,
    keyHeight: Float,
    palette: KeyboardPalette,
    settings: KeyboardSettings,
    label: String? = null,
    hint: String? = null,
    icon: ImageVector? = null,
    contentDescription: String? = null,
    fillColor: Boolean = false,
    active: Boolean = false,
    primary: Boolean = false,
    handlers: KeyHandlers,
) {
    // A null hint or description becomes an empty string, which KeyButtonContent treats as absent.
    KeyButtonBody(
        modifier, keyHeight, palette, settings, label, hint.orEmpty(), icon, contentDescription.orEmpty(),
        fillColor, active, primary, handlers, 0, 0, 0,
    ).invoke(currentComposer, 0)
}

/** Re-enters [KeyButtonContent] with the composer it is handed. */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun keyButtonBody(
    modifier: Modifier,
    scale: Float,
    palette: KeyboardPalette,
    settings: KeyboardSettings,
    label: String?,
    hint: String,
    icon: ImageVector?,
    description: String,
    fillColor: Boolean,
    active: Boolean,
    primary: Boolean,
    handlers: KeyHandlers,
    count0: Int,
    count1: Int,
    count2: Int,
    composer: Composer,
    flags: Int,
) {
    // The composable lambda is invoked directly with the composer and flags it was given, so
    // KeyButtonContent composes at this point inside the caller's composition.
    val content: @Composable () -> Unit = {
        KeyButtonContent(modifier, scale, palette, settings, label, hint, icon, description, fillColor, active, primary, handlers)
    }
    (content as (Composer, Int) -> Unit).invoke(composer, flags)
}

@Composable
private fun KeyButtonContent(
    modifier: Modifier,
    keyHeight: Float,
    palette: KeyboardPalette,
    settings: KeyboardSettings,
    label: String?,
    hint: String,
    icon: ImageVector?,
    description: String,
    fillColor: Boolean,
    active: Boolean,
    primary: Boolean,
    handlers: KeyHandlers,
) {
    val latestHandlers = rememberUpdatedState(handlers)
    // pressed is local to this key and gives it the highlighted colours only while a finger is
    // down on it.
    var pressed by remember { mutableStateOf(false) }
    // Round sizes draw single characters as circles and wider keys (words, icons) as pills.
    val shape = KeyboardThemes.keyShape(settings.size, elongated = label == null || label.length > 1)
    // The fill is chosen in this order: pressed or active, then primary, then fillColor. An active
    // shift key, which also has fillColor set, therefore shows highlightedKey.
    val fill = when {
        pressed || active -> palette.highlightedKey
        primary -> palette.primaryKey
        fillColor -> palette.functionalKey
        else -> palette.key
    }
    // fillColor changes only the fill, so functional keys keep the plain foreground unless they
    // are pressed, active or primary.
    val foreground = when {
        pressed || active -> palette.highlightedForeground
        primary -> palette.primaryForeground
        else -> palette.foreground
    }
    val reacts = with(handlers) { listOf(onTap, onPressDown, onPressUp, onCancel, onLongPress).any { it != null } }
    // Padding comes before shadow, clip and background, so the 3dp and 2dp margins stay outside
    // the drawn key as the gap between keys. The pointerInput added later sits inside that
    // padding, so touches in the gap do not reach this key.
    var box = modifier
        .height(keyHeight.dp)
        .padding(horizontal = 3.dp, vertical = 2.dp)
        .shadow(1.dp, shape, ambientColor = palette.shadow, spotColor = palette.shadow)
        .clip(shape)
        .background(fill)
    // The border is drawn on the same shape after the clip, so it follows the rounded or circular
    // outline at the configured width.
    if (settings.border.enabled) {
        box = box.border(settings.border.width.dp, KeyboardThemes.borderColor(settings.border), shape)
    }
    if (description.isNotEmpty()) box = box.semantics { contentDescription = description }
    if (reacts) {
        // The detector restarts only when the presence of onLongPress changes, since that decides
        // whether long presses are detected at all. Other handler changes reach it through
        // latestHandlers without cancelling a touch in progress.
        box = box.pointerInput(handlers.onLongPress != null) {
            val pressHandler = keyButtonPress(latestHandlers)
            detectTapGestures(
                onPress = { offset ->
                    pressed = true
                    // Also when the press is cancelled, as when the key's handlers change under the finger.
                    try {
                        pressHandler(offset)
                    } finally {
                        pressed = false
                    }
                },
                onLongPress = if (handlers.onLongPress != null) ({ latestHandlers.value.onLongPress?.invoke() }) else null,
                onTap = { latestHandlers.value.onTap?.invoke() },
            )
        }
    }
    Box(box, contentAlignment = Alignment.Center) {
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = foreground, modifier = Modifier.size((keyHeight * 0.42f).dp))
        } else if (label != null) {
            // An icon takes precedence over a label. Single characters use 0.42 of the key height
            // and longer labels 0.28, so a 50dp key shows 21sp against 14sp.
            Text(label, color = foreground, fontSize = (keyHeight * if (label.length > 1) 0.28f else 0.42f).sp)
        }
        if (hint.isNotEmpty()) {
            Box(Modifier.fillMaxSize().padding(top = 2.dp, end = 5.dp), contentAlignment = Alignment.TopEnd) {
                // The hint sits in the top-right corner at 0.2 of the key height (10sp on a 50dp
                // key) and 55% alpha.
                Text(hint, color = foreground.copy(alpha = 0.55f), fontSize = (keyHeight * 0.2f).sp)
            }
        }
    }
}
