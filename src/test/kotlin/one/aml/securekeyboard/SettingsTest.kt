/*
 * Robolectric tests of the settings screen, opened as a real SettingsActivity and driven through
 * its Compose semantics tree. Each open points the update service's base URL at a local port where
 * nothing listens. The After hook restores the earlier property and resets the picker counter kept
 * in the companion object. A custom input method manager shadow counts picker requests. Other
 * system calls are checked through the started intents that the Robolectric application records.
 */
package one.aml.securekeyboard

import android.content.Intent
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.semantics.SemanticsActions
import one.aml.securekeyboard.Ime.Companion.labels
import one.aml.securekeyboard.prefs.BorderColor
import one.aml.securekeyboard.prefs.KeyboardLayout
import one.aml.securekeyboard.prefs.KeyboardPrefs
import one.aml.securekeyboard.prefs.KeyboardSize
import one.aml.securekeyboard.settings.SettingsActivity
import one.aml.securekeyboard.update.KeyboardUpdateService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [SettingsTest.PickerShadow::class])
class SettingsTest {
    /** Records the picker request, which Robolectric's input method manager does not. */
    @Implements(InputMethodManager::class)
    class PickerShadow : ShadowInputMethodManager() {
        /**
         * Replaces the framework call with a bump of the shared companion counter, which the setup
         * test reads and clear() resets.
         */
        @Implementation
        fun showInputMethodPicker() {
            pickerShown++
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test instance is built, before open() changes it, so clear() can put the
     * earlier value back.
     */
    private val defaultBaseUrl = System.getProperty(KeyboardUpdateService.BASE_URL_PROPERTY)

    private fun open(): SettingsActivity {
        // Nothing listens here, so the check on opening ends in an error at once.
        System.setProperty(KeyboardUpdateService.BASE_URL_PROPERTY, "http://127.0.0.1:9")
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Idling lets the first composition and the failed update check settle before labels are
        // read.
        Ime.idle(50)
        return activity
    }

    /**
     * Collects text and content descriptions from the whole decor view's semantics tree.
     */
    private fun SettingsActivity.texts() = Ime.semanticsNodes(window.decorView).flatMap { it.labels() }

    private fun SettingsActivity.click(label: String) {
        // Only a node that both carries the label and has a click action is taken, so plain text
        // with the same words is passed over.
        val node = Ime.semanticsNodes(window.decorView).first { label in it.labels() && SemanticsActions.OnClick in it.config }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        Ime.idle(50)
    }

    @After
    fun clear() {
        System.setProperty(KeyboardUpdateService.BASE_URL_PROPERTY, defaultBaseUrl)
        pickerShown = 0
    }

    @Test
    fun showsEveryLabel() {
        // Every listed string must appear somewhere on screen. What is left after subtracting the
        // shown labels names the missing ones, so a failure lists them.
        val texts = open().texts()
        val labels = listOf(
            R.string.settings_title, R.string.settings_tagline, R.string.settings_brand_of, R.string.setup_title,
            R.string.setup_hint, R.string.enable_keyboard, R.string.select_keyboard, R.string.section_layout,
            R.string.section_layout_sub, R.string.layout_qwerty, R.string.layout_azerty, R.string.keyboard_size,
            R.string.keyboard_size_sub, R.string.size_normal, R.string.size_compact, R.string.size_mini,
            R.string.size_mini_round, R.string.keyboard_size_preview, R.string.digit_hints, R.string.digit_hints_sub,
            R.string.xd_key, R.string.xd_key_sub, R.string.return_to_letters, R.string.return_to_letters_sub,
            R.string.section_appearance, R.string.section_appearance_sub, R.string.appearance_purple,
            R.string.appearance_white, R.string.appearance_gray, R.string.appearance_pearl, R.string.appearance_mint,
            R.string.appearance_light_gray, R.string.key_border, R.string.key_border_sub, R.string.border_width,
            R.string.width_thin, R.string.width_thick, R.string.border_color, R.string.border_black,
            R.string.border_pearl, R.string.top_border_color, R.string.top_border_color_sub,
            R.string.top_border_current, R.string.section_feedback, R.string.section_feedback_sub, R.string.haptics,
            R.string.haptics_sub, R.string.auto_capitalize, R.string.auto_capitalize_sub, R.string.response_speed,
            R.string.response_normal, R.string.response_fast, R.string.response_fastest, R.string.section_updates,
            R.string.section_updates_sub, R.string.update_indicator, R.string.update_indicator_sub,
            R.string.updates_check, R.string.updates_open_page, R.string.updates_open_page_sub, R.string.footer_brand,
        ).map(app::getString)
        assertEquals(emptyList<String>(), labels - texts.toSet())
    }

    @Test
    fun changesAreSavedAndReachTheKeyboard() {
        val activity = open()
        // Each click must save at once, since the settings are loaded right after without leaving
        // the screen. Haptic feedback starts on, so one click turns it off.
        listOf("AZERTY", "Mini round", "Haptic feedback", "Black").forEach { activity.click(it) }
        val saved = KeyboardPrefs(app).load()
        assertEquals(KeyboardLayout.AZERTY, saved.layout)
        assertEquals(KeyboardSize.MINI_ROUND, saved.size)
        assertFalse(saved.haptics)
        assertEquals(BorderColor.BLACK, saved.border.color)
        // A fresh keyboard show reads the saved AZERTY layout, whose xD key then appears.
        assertTrue(Ime.show().has("xD"))
    }

    @Test
    fun setupButtonsAndDownloadsPageCallTheSystem() {
        val activity = open()
        activity.click("Enable keyboard")
        // Enable keyboard starts the system input method settings screen.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(app).nextStartedActivity.action)
        activity.click("Select keyboard")
        // Select keyboard asks the input method manager for its picker, and the shadow counts
        // exactly one request.
        assertEquals(1, pickerShown)
        activity.click("Open downloads page")
        val browse = shadowOf(app).nextStartedActivity
        // The downloads page opens as a VIEW intent at the base URL set in open() plus /downloads.
        assertEquals(Intent.ACTION_VIEW to "http://127.0.0.1:9/downloads", browse.action to browse.dataString)
    }

    companion object {
        /**
         * Kept in the companion so the shadow, which Robolectric creates on its own, and the test
         * read and write one shared count.
         */
        var pickerShown = 0
    }
}
