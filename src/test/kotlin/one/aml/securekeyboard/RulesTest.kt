/*
 * Rule tests on KeyboardPrefs, KeyboardThemes and KeyActionHandler helpers, run under Robolectric
 * for the application and its resources. They pin the save/load round trip and how older stored
 * values map to current ones. They also check that every R id resolves to its own resource name,
 * and they check the auto-capitalize, commit-timing and key-height rules. The rest cover theme
 * shapes and colour distinctness, the xD decision, and cursor moves across hard lines.
 */
package one.aml.securekeyboard

import android.content.Context
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.input.XdAction
import one.aml.securekeyboard.prefs.BorderColor
import one.aml.securekeyboard.prefs.BorderSettings
import one.aml.securekeyboard.prefs.KeyCommitMode
import one.aml.securekeyboard.prefs.KeyboardAppearance
import one.aml.securekeyboard.prefs.KeyboardLayout
import one.aml.securekeyboard.prefs.KeyboardPrefs
import one.aml.securekeyboard.prefs.KeyboardSettings
import one.aml.securekeyboard.prefs.KeyboardSize
import one.aml.securekeyboard.prefs.ResponseSpeed
import one.aml.securekeyboard.prefs.TopBorderColor
import one.aml.securekeyboard.ui.theme.KeyboardThemes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the keyboard and the settings screen rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun prefsRoundTripAndReadLegacyValues() {
        val prefs = KeyboardPrefs(app)
        // A settings value built with every constructor argument given by position must load back
        // equal after saving.
        val all = KeyboardSettings(
            KeyboardLayout.AZERTY, KeyboardAppearance.PEARL, false, false, ResponseSpeed.FAST,
            BorderSettings(true, 1.0f, BorderColor.MINT), KeyboardSize.COMPACT, false, false, false, false,
            TopBorderColor.LIGHT_GRAY, false,
        )
        prefs.save(all)
        assertEquals(all, prefs.load())

        // Older keys and values are written straight into the store. see_through loads as WHITE,
        // compact_mode as MINI, lightgray as LIGHT_GRAY and grey as GRAY. A stored width of 0.8
        // loads as 1.0 with the border off.
        val raw = app.getSharedPreferences("aml_secure_keyboard_prefs", Context.MODE_PRIVATE)
        raw.edit().clear().putString("appearance", "see_through").putBoolean("compact_mode", true)
            .putFloat("border_width", 0.8f).putString("border_color", "lightgray").putString("top_border_color", "grey").commit()
        val legacy = prefs.load()
        assertEquals(KeyboardAppearance.WHITE, legacy.appearance)
        assertEquals(KeyboardSize.MINI, legacy.size)
        assertEquals(BorderSettings(false, 1.0f, BorderColor.LIGHT_GRAY), legacy.border)
        assertEquals(TopBorderColor.GRAY, legacy.topBorderColor)

        // mini_round as an appearance gives PURPLE with size MINI_ROUND, winning over
        // keyboard_size "normal". A width of 0.6 loads as 0.5.
        raw.edit().clear().putString("appearance", "mini_round").putString("keyboard_size", "normal").putFloat("border_width", 0.6f).commit()
        val round = prefs.load()
        assertEquals(KeyboardAppearance.PURPLE to KeyboardSize.MINI_ROUND, round.appearance to round.size)
        assertEquals(0.5f, round.border.width)
        // The default layout follows the language code: "fr" gets AZERTY, "en" QWERTY.
        assertEquals(KeyboardLayout.AZERTY, KeyboardPrefs.defaultLayout("fr"))
        assertEquals(KeyboardLayout.QWERTY, KeyboardPrefs.defaultLayout("en"))
    }

    @Test
    fun everyResourceStandsAtTheIdThatRJavaGivesIt() {
        // Each public int field of these R classes is paired with its value, and every id must
        // resolve back to an entry of the same name.
        val names = listOf(R.string::class.java, R.color::class.java, R.drawable::class.java, R.mipmap::class.java, R.xml::class.java)
            .flatMap { type -> type.fields.map { it.name to it.getInt(null) } }
        names.forEach { (name, id) -> assertEquals(name, app.resources.getResourceEntryName(id)) }
        // Style fields use underscores where the resource name has dots, so this one is checked by
        // hand.
        assertEquals("Theme.AmlSecureKeyboard", app.resources.getResourceEntryName(R.style.Theme_AmlSecureKeyboard))
    }

    @Test
    fun autoCapitalizeAfterSentenceEndsAndNewlines() {
        // Capitalize for null, empty or blank text, after . ! or ? followed by whitespace, and
        // after a newline.
        listOf(null, "", "  ", "Hi.\t", "Hi! ", "Why? ", "line\n").forEach { assertTrue("'$it'", KeyboardPrefs.shouldAutoCapitalize(it)) }
        // No capitalizing right after "." with no space, after a plain word, or when the last
        // non-space character is a letter as in "e.g.x ".
        listOf("Hi.", "hi ", "e.g.x ").forEach { assertFalse("'$it'", KeyboardPrefs.shouldAutoCapitalize(it)) }
    }

    @Test
    fun commitTimingFollowsSpeedAndLongPressConflicts() {
        // NORMAL commits on tap unless forcePress is given, and FAST commits on press.
        assertEquals(KeyCommitMode.ON_TAP, KeyboardPrefs.keyCommitMode(ResponseSpeed.NORMAL, false, false))
        assertEquals(KeyCommitMode.ON_PRESS, KeyboardPrefs.keyCommitMode(ResponseSpeed.NORMAL, false, false, forcePress = true))
        assertEquals(KeyCommitMode.ON_PRESS, KeyboardPrefs.keyCommitMode(ResponseSpeed.FAST, false, false))
        // FASTEST with the first flag true gives ON_TAP even with forcePress. NORMAL with both
        // flags true commits on press and undoes on long press.
        assertEquals(KeyCommitMode.ON_TAP, KeyboardPrefs.keyCommitMode(ResponseSpeed.FASTEST, true, false, forcePress = true))
        assertEquals(KeyCommitMode.ON_PRESS_UNDO_LONG_PRESS, KeyboardPrefs.keyCommitMode(ResponseSpeed.NORMAL, true, true))
        // Only FAST, as KeyboardTest shows, holds an accented letter back, by 110 ms; the other
        // two speeds give 0.
        assertEquals(listOf(0L, 110L, 0L), ResponseSpeed.entries.map(KeyboardPrefs::accentDeferMs))
        // Only a single "@" sends the keyboard back to letters; "@@" and "." do not.
        assertEquals(listOf(true, false, false), listOf("@", "@@", ".").map(KeyboardPrefs::returnsToLettersAfter))
    }

    @Test
    fun keyHeightScalesWithSizeWithinItsBounds() {
        // Height grows with the first argument up to a 64 dp cap at NORMAL: 700 gives 61.6 and
        // 2000 gives 64. At 300, COMPACT gives 40 and MINI_ROUND 30.
        assertEquals(61.6f, KeyboardPrefs.keyHeightDp(700, KeyboardSize.NORMAL), 0.01f)
        assertEquals(64f, KeyboardPrefs.keyHeightDp(2000, KeyboardSize.NORMAL), 0f)
        assertEquals(40f, KeyboardPrefs.keyHeightDp(300, KeyboardSize.COMPACT), 0.01f)
        assertEquals(30f, KeyboardPrefs.keyHeightDp(300, KeyboardSize.MINI_ROUND), 0.01f)
    }

    @Test
    fun looksFollowAppearanceSizeAndBorder() {
        // MINI_ROUND keys are circles, or a 50 percent rounded pill when elongated; MINI keys are
        // rounded by 10 dp.
        assertEquals(CircleShape, KeyboardThemes.keyShape(KeyboardSize.MINI_ROUND))
        assertEquals(RoundedCornerShape(50), KeyboardThemes.keyShape(KeyboardSize.MINI_ROUND, elongated = true))
        assertEquals(RoundedCornerShape(10.dp), KeyboardThemes.keyShape(KeyboardSize.MINI))
        // Every appearance has its own background colour, and every border colour setting maps to
        // a distinct colour.
        val backgrounds = KeyboardAppearance.entries.map { KeyboardThemes.palette(it).background }
        assertEquals(backgrounds.size, backgrounds.toSet().size)
        assertEquals(BorderColor.entries.size, BorderColor.entries.map { KeyboardThemes.borderColor(BorderSettings(color = it)) }.toSet().size)
    }

    @Test
    fun xdSendsOnlyInAnEmptyFieldAndSpacesAfterAWord() {
        // Send happens only with empty text on the first side, null on the second and no
        // selection. A selection, or text on either side, turns it into an insert.
        assertEquals(XdAction.Send, KeyActionHandler.resolveXdAction("", null, hasSelection = false))
        assertEquals(XdAction.Insert("xD"), KeyActionHandler.resolveXdAction("", "", hasSelection = true))
        assertEquals(XdAction.Insert("xD"), KeyActionHandler.resolveXdAction("", "a", hasSelection = false))
        // After a non-space character xD gets a leading space; after a space it does not.
        assertEquals(XdAction.Insert(" xD"), KeyActionHandler.resolveXdAction("i", null, hasSelection = false))
        assertEquals(XdAction.Insert("xD"), KeyActionHandler.resolveXdAction(" ", null, hasSelection = false))
    }

    @Test
    fun hardLineMovesKeepTheColumnAndStopAtTheEdges() {
        // Offsets here: "abcdefg" is 0 to 6, newline 7, "xy" 8 to 9, newline 10, an empty line
        // whose newline is at 11, and "last line" from 12.
        val text = "abcdefg\nxy\n\nlast line"
        // From column 5, one line down clamps to the end of "xy" at 10. Two lines down reaches the
        // empty line at 11.
        assertEquals(10, KeyActionHandler.spaceScrubMoveByHardLines(text, 5, 1))
        assertEquals(11, KeyActionHandler.spaceScrubMoveByHardLines(text, 5, 2))
        // From 10, at column 2, one line up gives 2. Asking for five lines up stops at the first
        // line, still giving 2.
        assertEquals(2, KeyActionHandler.spaceScrubMoveByHardLines(text, 10, -1))
        assertEquals(2, KeyActionHandler.spaceScrubMoveByHardLines(text, 10, -5))
        // The column stops at an empty line's end, and so starts the next line at 0.
        assertEquals(12, KeyActionHandler.spaceScrubMoveByHardLines(text, 9, 9))
        // From "b" at column 1, one line up lands on the empty first line at 0.
        assertEquals(0, KeyActionHandler.spaceScrubMoveByHardLines("\nab", 2, -1))
    }
}
