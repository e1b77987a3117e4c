/*
 * Draws the settings screen as one scrolling column of cards: setup buttons, then layout,
 * appearance, feedback and update sections, framed by a header and a footer. Every control reads
 * its current value from the KeyboardSettings passed in. It reports a change by handing
 * onSettingsChange a function, built with copy, that replaces one field of whichever settings it
 * is applied to. The update card draws UpdateUiState through UpdateStatus and routes its buttons
 * to the check, download and install callbacks. Card, Label, Toggle and Choices are the shared
 * building blocks, and SizePreview draws sample keys with the keyboard's own palette, key height
 * and shape.
 */
package one.aml.securekeyboard.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import one.aml.securekeyboard.R
import one.aml.securekeyboard.prefs.BorderColor
import one.aml.securekeyboard.prefs.KeyboardAppearance
import one.aml.securekeyboard.prefs.KeyboardLayout
import one.aml.securekeyboard.prefs.KeyboardPrefs
import one.aml.securekeyboard.prefs.KeyboardSettings
import one.aml.securekeyboard.prefs.KeyboardSize
import one.aml.securekeyboard.prefs.ResponseSpeed
import one.aml.securekeyboard.prefs.TopBorderColor
import one.aml.securekeyboard.ui.theme.KeyboardThemes
import one.aml.securekeyboard.update.RemoteRelease
import one.aml.securekeyboard.update.UpdateUiState

/** The keyboard's accent, as in KeyboardThemes and R.color.aml_primary. */
val AmlViolet = Color(0xFF6C5CE7)
/**
 * AmlVioletDeep colours the brand line under the tagline. AmlInk is drawn at partial alpha for
 * card subtitles (0.7), the footer (0.6) and the outline of colour swatches (0.45).
 */
val AmlVioletDeep = Color(0xFF4B3BC4)
val AmlCanvas = Color(0xFFF6F4FC)
val AmlInk = Color(0xFF1D1B26)
val AmlCard = Color(0xFFFFFFFF)

/**
 * Setup, every keyboard setting (each change goes through [onSettingsChange]) and the updater,
 * which shows [updateState] and calls the callbacks it is given.
 */
@Composable
fun SettingsScreen(
    settings: KeyboardSettings,
    onSettingsChange: ((KeyboardSettings) -> KeyboardSettings) -> Unit,
    onOpenInputMethodSettings: () -> Unit,
    onShowInputMethodPicker: () -> Unit,
    updateState: UpdateUiState,
    installedLabel: String,
    onCheckForUpdates: () -> Unit,
    onDownloadUpdate: (RemoteRelease) -> Unit,
    onInstallUpdate: (String) -> Unit,
    onOpenDownloadsPage: () -> Unit,
) {
    // The background comes before safeDrawingPadding, so it fills the area behind the system bars
    // while the content stays inset. The padding comes after verticalScroll, so the 20dp margin
    // scrolls with the content instead of staying fixed around the viewport.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The title, tagline and brand line sit outside any Card, so they get only the column's
        // 16dp spacing and no surface behind them.
        Text(stringResource(R.string.settings_title), style = MaterialTheme.typography.displaySmall, color = AmlViolet)
        Text(stringResource(R.string.settings_tagline), style = MaterialTheme.typography.bodyLarge)
        Text(stringResource(R.string.settings_brand_of), style = MaterialTheme.typography.bodyMedium, color = AmlVioletDeep)

        // Both setup buttons only call the callbacks they are given; this screen keeps no record
        // of whether the keyboard is enabled or selected.
        Card(stringResource(R.string.setup_title), stringResource(R.string.setup_hint)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = onOpenInputMethodSettings) {
                    Text(stringResource(R.string.enable_keyboard))
                }
                OutlinedButton(onClick = onShowInputMethodPicker, content = SettingsButtonContent.selectKeyboard)
            }
        }

        Card(stringResource(R.string.section_layout), stringResource(R.string.section_layout_sub)) {
            // Every chooser below takes its current value from settings and reports a pick as a
            // copy with one field changed, so the other settings pass through untouched. Here any
            // layout other than QWERTY gets the AZERTY label, so a new KeyboardLayout entry would
            // show that label until this lambda names it.
            Choices(
                KeyboardLayout.entries, settings.layout,
                { if (it == KeyboardLayout.QWERTY) R.string.layout_qwerty else R.string.layout_azerty },
            ) { value -> onSettingsChange { it.copy(layout = value) } }
            Label(R.string.keyboard_size, R.string.keyboard_size_sub)
            Choices(
                KeyboardSize.entries, settings.size,
                {
                    // These when expressions list every enum entry and have no else branch. Adding
                    // an entry to KeyboardSize, KeyboardAppearance, BorderColor, TopBorderColor or
                    // ResponseSpeed therefore stops the build until that entry gets a label.
                    when (it) {
                        KeyboardSize.NORMAL -> R.string.size_normal
                        KeyboardSize.COMPACT -> R.string.size_compact
                        KeyboardSize.MINI -> R.string.size_mini
                        KeyboardSize.MINI_ROUND -> R.string.size_mini_round
                    }
                },
            ) { value -> onSettingsChange { it.copy(size = value) } }
            // The preview reads the same settings as the choosers, so a new size or appearance
            // shows in it on the next recomposition.
            SizePreview(settings)
            // Digit hints appear only on the top letter row, and there they also become a
            // long-press alternative.
            Toggle(R.string.digit_hints, R.string.digit_hints_sub, settings.showDigitHints) { value ->
                onSettingsChange { it.copy(showDigitHints = value) }
            }
            // The xD setting changes the letter rows that LetterLayouts.rows returns; the xD key
            // types only on a long press.
            Toggle(R.string.xd_key, R.string.xd_key_sub, settings.xdKey) { value -> onSettingsChange { it.copy(xdKey = value) } }
            // commitSymbol reads this setting and returns to letters only after symbols that
            // KeyboardPrefs.returnsToLettersAfter accepts.
            Toggle(R.string.return_to_letters, R.string.return_to_letters_sub, settings.returnToLettersAfterSymbol) { value ->
                onSettingsChange { it.copy(returnToLettersAfterSymbol = value) }
            }
        }

        Card(stringResource(R.string.section_appearance), stringResource(R.string.section_appearance_sub)) {
            Choices(
                KeyboardAppearance.entries, settings.appearance,
                {
                    when (it) {
                        KeyboardAppearance.PURPLE -> R.string.appearance_purple
                        KeyboardAppearance.WHITE -> R.string.appearance_white
                        KeyboardAppearance.GRAY -> R.string.appearance_gray
                        KeyboardAppearance.PEARL -> R.string.appearance_pearl
                        KeyboardAppearance.MINT -> R.string.appearance_mint
                        KeyboardAppearance.LIGHT_GRAY -> R.string.appearance_light_gray
                    }
                },
            ) { value -> onSettingsChange { it.copy(appearance = value) } }
            // Border changes copy the nested border value too, so turning the border on or off
            // keeps its chosen width and colour.
            Toggle(R.string.key_border, R.string.key_border_sub, settings.border.enabled) { value ->
                onSettingsChange { it.copy(border = it.border.copy(enabled = value)) }
            }
            Label(R.string.border_width, null)
            // Only 0.5 and 1.0 are offered, and a chip counts as selected by plain equality, so a
            // stored width that is neither shows no chip selected. The label splits at 0.75: 0.5
            // reads as thin and 1.0 as thick.
            Choices(listOf(0.5f, 1.0f), settings.border.width, { if (it < 0.75f) R.string.width_thin else R.string.width_thick }) { value ->
                onSettingsChange { it.copy(border = it.border.copy(width = value)) }
            }
            Label(R.string.border_color, null)
            // Each swatch is the current border with only its colour swapped, passed through the
            // same KeyboardThemes.borderColor call that KeyButton uses, so it shows the colour the
            // keys will get.
            Choices(
                BorderColor.entries, settings.border.color,
                {
                    when (it) {
                        BorderColor.WHITE -> R.string.border_white
                        BorderColor.GRAY -> R.string.border_gray
                        BorderColor.BLACK -> R.string.border_black
                        BorderColor.PEARL -> R.string.border_pearl
                        BorderColor.MINT -> R.string.border_mint
                        BorderColor.LIGHT_GRAY -> R.string.border_light_gray
                    }
                },
                swatch = { KeyboardThemes.borderColor(settings.border.copy(color = it)) },
            ) { value -> onSettingsChange { it.copy(border = it.border.copy(color = value)) } }
            Label(R.string.top_border_color, R.string.top_border_color_sub)
            // The swatch comes from KeyboardThemes.topBorderColor, the same function KeyboardRoot
            // uses to draw the line across the top of the keyboard.
            Choices(
                TopBorderColor.entries, settings.topBorderColor,
                {
                    when (it) {
                        TopBorderColor.CURRENT -> R.string.top_border_current
                        TopBorderColor.GRAY -> R.string.top_border_gray
                        TopBorderColor.LIGHT_GRAY -> R.string.top_border_light_gray
                        TopBorderColor.WHITE -> R.string.top_border_white
                    }
                },
                swatch = { KeyboardThemes.topBorderColor(it) },
            ) { value -> onSettingsChange { it.copy(topBorderColor = value) } }
        }

        Card(stringResource(R.string.section_feedback), stringResource(R.string.section_feedback_sub)) {
            Toggle(R.string.haptics, R.string.haptics_sub, settings.haptics) { value -> onSettingsChange { it.copy(haptics = value) } }
            // Auto-capitalize feeds syncAutoCapitalize, which still leaves shift alone under caps
            // lock, on the numeric page, and after shift is chosen by hand.
            Toggle(R.string.auto_capitalize, R.string.auto_capitalize_sub, settings.autoCapitalize) { value ->
                onSettingsChange { it.copy(autoCapitalize = value) }
            }
            Label(R.string.response_speed, null)
            // KeyboardPrefs.keyCommitMode, respondsOnPress and accentDeferMs all read the response
            // speed in the keyboard. It therefore decides whether keys commit on touch-down or on
            // tap, and whether a letter with accents waits before it is typed.
            Choices(
                ResponseSpeed.entries, settings.responseSpeed,
                {
                    when (it) {
                        ResponseSpeed.NORMAL -> R.string.response_normal
                        ResponseSpeed.FAST -> R.string.response_fast
                        ResponseSpeed.FASTEST -> R.string.response_fastest
                    }
                },
            ) { value -> onSettingsChange { it.copy(responseSpeed = value) } }
        }

        Card(stringResource(R.string.section_updates), stringResource(R.string.section_updates_sub)) {
            // This switch controls only the dot on the keyboard's settings key, which KeyboardRoot
            // shows when an update is available and showUpdateIndicator is on. Checking for
            // updates here works either way.
            Toggle(R.string.update_indicator, R.string.update_indicator_sub, settings.showUpdateIndicator) { value ->
                onSettingsChange { it.copy(showUpdateIndicator = value) }
            }
            UpdateStatus(updateState, installedLabel, onCheckForUpdates, onDownloadUpdate, onInstallUpdate)
            // The whole column is the click target, so the title and its subtitle open the
            // downloads page together.
            Column(Modifier.fillMaxWidth().clickable(onClick = onOpenDownloadsPage).padding(vertical = 6.dp)) {
                Text(stringResource(R.string.updates_open_page), style = MaterialTheme.typography.titleMedium, color = AmlViolet)
                Text(stringResource(R.string.updates_open_page_sub), style = MaterialTheme.typography.bodyMedium)
            }
        }

        Text(
            stringResource(R.string.footer_brand),
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = AmlInk.copy(alpha = 0.6f),
        )
    }
}

/**
 * Shows one body per UpdateUiState and routes its buttons to the given callbacks. The release and
 * the APK path come from the state itself, so each button acts on the release that state
 * describes.
 */
@Composable
private fun UpdateStatus(
    state: UpdateUiState,
    installedLabel: String,
    onCheckForUpdates: () -> Unit,
    onDownloadUpdate: (RemoteRelease) -> Unit,
    onInstallUpdate: (String) -> Unit,
) {
    val body = MaterialTheme.typography.bodyLarge
    when (state) {
        UpdateUiState.Idle -> Text(stringResource(R.string.updates_installed, installedLabel), style = body)
        UpdateUiState.Checking -> Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Text(stringResource(R.string.updates_checking), Modifier.padding(start = 10.dp), style = body)
        }
        is UpdateUiState.UpToDate -> Text(stringResource(R.string.updates_up_to_date, state.installedLabel), style = body)
        is UpdateUiState.Available -> {
            Text(stringResource(R.string.updates_available, state.remote.version), style = MaterialTheme.typography.titleMedium)
            // Each changelog entry gets its own bullet line; an empty changelog leaves only the
            // title and the download button.
            state.remote.changelog.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
            Button(onClick = { onDownloadUpdate(state.remote) }, content = SettingsButtonContent.download)
        }
        is UpdateUiState.Downloading -> {
            // Progress is read as a fraction: 0.427 shows 42 in the text, because toInt truncates,
            // while the bar fills 42.7% of the width.
            Text(stringResource(R.string.updates_downloading, (state.progress * 100).toInt()), style = body)
            LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
        }
        is UpdateUiState.ReadyToInstall -> {
            Text(stringResource(R.string.updates_ready, state.remote.version), style = MaterialTheme.typography.titleMedium)
            Button(onClick = { onInstallUpdate(state.apkPath) }, content = SettingsButtonContent.install)
        }
        is UpdateUiState.Error -> Text(stringResource(R.string.updates_error, state.message), style = body, color = Color(0xFFB3261E))
    }
    // The check button appears only in the resting states, so no second check can be started from
    // this screen while a check, a download or an install prompt is showing.
    if (state is UpdateUiState.Idle || state is UpdateUiState.UpToDate || state is UpdateUiState.Error) {
        OutlinedButton(onClick = onCheckForUpdates, content = SettingsButtonContent.checkForUpdates)
    }
}

/**
 * A rounded surface holding a title and a dimmed subtitle. The content runs in the same
 * ColumnScope, so its children share the 10dp spacing with the heading lines.
 */
@Composable
private fun Card(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface, shadowElevation = 1.dp) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = AmlInk.copy(alpha = 0.7f))
            content()
        }
    }
}

/**
 * A null subtitle leaves a single line, as for border width, border colour and response speed.
 */
@Composable
private fun Label(title: Int, subtitle: Int?) {
    Column {
        Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
        if (subtitle != null) Text(stringResource(subtitle), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The Row carries toggleable and the Switch gets no onCheckedChange. A tap anywhere on the row
 * flips the value once, and the row is one accessible toggle rather than a label beside a separate
 * switch.
 */
@Composable
private fun Toggle(title: Int, subtitle: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text take the remaining width and wrap, keeping the switch at the
        // row's end.
        Column(Modifier.weight(1f)) {
            Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(subtitle), style = MaterialTheme.typography.bodyMedium)
        }
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** One chip per value; a colour setting also gets a swatch button (empty content) beside its name. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choices(
    values: List<T>,
    selected: T,
    label: (T) -> Int,
    swatch: ((T) -> Color)? = null,
    onSelect: (T) -> Unit,
) {
    // FlowRow wraps chips onto further lines when they don't fit the card's width. label returns a
    // string resource id, which is resolved once per value and shared by the chip text and the
    // swatch's description.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        values.forEach { value ->
            val name = stringResource(label(value))
            // Selection is plain equality with selected, so a float chip is marked only when the
            // stored value matches it exactly.
            FilterChip(
                selected = value == selected,
                onClick = { onSelect(value) },
                label = { Text(name) },
                leadingIcon = swatch?.let { colorOf ->
                    {
                        // Only choosers given a swatch function get this leading button. It calls
                        // onSelect with the same value, so tapping either the swatch or the chip
                        // picks the same value. The semantics name it after its chip, since the
                        // button itself has empty content.
                        Button(
                            onClick = { onSelect(value) },
                            modifier = Modifier.size(18.dp).semantics { contentDescription = "$name swatch" },
                            shape = CircleShape,
                            colors = ButtonDefaults.buttonColors(containerColor = colorOf(value)),
                            border = BorderStroke(1.dp, AmlInk.copy(alpha = 0.45f)),
                            contentPadding = PaddingValues(0.dp),
                            content = SettingsButtonContent.empty,
                        )
                    }
                },
            )
        }
    }
}

/** A row of sample keys at the chosen size's height and shape. */
@Composable
private fun SizePreview(settings: KeyboardSettings) {
    // The palette and key height come from the same KeyboardThemes and KeyboardPrefs calls the
    // keyboard uses. The height depends on the device's screen height in dp as well as on the
    // chosen size.
    val palette = KeyboardThemes.palette(settings.appearance)
    val height = KeyboardPrefs.keyHeightDp(LocalConfiguration.current.screenHeightDp, settings.size)
    Column {
        Text(stringResource(R.string.keyboard_size_preview), style = MaterialTheme.typography.bodyMedium)
        Row(
            Modifier.fillMaxWidth().background(palette.background, RoundedCornerShape(10.dp)).padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Each sample key is as wide as it is tall, so round sizes show their real shape; keys
            // on the keyboard take their width from row weights instead.
            listOf("A", "M", "L").forEach { key ->
                Surface(
                    Modifier.width(height.dp).height(height.dp),
                    shape = KeyboardThemes.keyShape(settings.size),
                    color = palette.key,
                ) {
                    // Padding the label down by a quarter of the key height roughly centres it: on
                    // a 48dp key the text starts 12dp from the top.
                    Text(key, Modifier.padding(top = (height / 4).dp), color = palette.foreground, style = MaterialTheme.typography.titleMedium.copy(textAlign = TextAlign.Center))
                }
            }
        }
    }
}
