/*
 * Robolectric tests of the keyboard as a user meets it. Each test is built on the Ime helper,
 * which shows the real service over an EditText and sends real touches. Settings are written
 * through KeyboardPrefs before a show or reshow, since each show reads them afresh. Tests then
 * tap, hold or drag keys by label and check the field's text, the semantics tree, or shadows of
 * haptics, the window background and started activities. Screen size comes from the class-level
 * qualifiers and is overridden per test where width matters.
 */
package one.aml.securekeyboard

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.graphics.toArgb
import one.aml.securekeyboard.prefs.KeyboardAppearance
import one.aml.securekeyboard.prefs.KeyboardLayout
import one.aml.securekeyboard.prefs.KeyboardPrefs
import one.aml.securekeyboard.prefs.KeyboardSettings
import one.aml.securekeyboard.prefs.ResponseSpeed
import one.aml.securekeyboard.settings.SettingsActivity
import one.aml.securekeyboard.ui.theme.KeyboardThemes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class KeyboardTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Writes to the same preferences the service reads; a change takes effect only at the next
     * show or reshow.
     */
    private fun save(settings: KeyboardSettings) = KeyboardPrefs(app).save(settings)

    @Test
    fun numberFieldOpensNumericPageAndEachShowReloadsSettings() {
        val numeric = Ime.show(InputType.TYPE_CLASS_NUMBER)
        // A number field opens on the numeric page: the ABC key to leave it is there, the letter q
        // is not.
        assertTrue(numeric.has("ABC") && !numeric.has("q"))
        numeric.type("12")
        assertEquals("12", numeric.text)

        val ime = Ime.show()
        // xD is missing under the default settings and appears only after reshow, so saved
        // settings are read again on each start of the input view.
        assertFalse(ime.has("xD"))
        save(KeyboardSettings(layout = KeyboardLayout.AZERTY, appearance = KeyboardAppearance.MINT))
        ime.reshow()
        assertTrue(ime.has("xD"))
        // The service's own window decor carries the theme as a ColorDrawable, whose color must
        // equal the MINT palette's background.
        val background = ime.service.window.window!!.decorView.background as ColorDrawable
        assertEquals(KeyboardThemes.palette(KeyboardAppearance.MINT).background.toArgb(), background.color)
    }

    @Test
    fun lettersCommitWithAutoCapitalizeAfterSentenceEnd() {
        val ime = Ime.show()
        // Auto-capitalize raises the field's first letter and the first letter after ". ", giving
        // "Hello. World".
        ime.type("hello. world")
        assertEquals("Hello. World", ime.text)
        ime.tap("Backspace")
        ime.tap("Backspace")
        assertEquals("Hello. Wor", ime.text)

        // A new empty field opens on letters with auto-capitalize, though A was on symbols.
        ime.tap("?123")
        // Moving to a new empty field gives capitalized "Ab" there, while the first field keeps
        // its text untouched.
        val other = ime.moveTo()
        other.type("ab")
        assertEquals("Ab" to "Hello. Wor", other.text to ime.text)
    }

    @Test
    @Config(qualifiers = "w700dp-h400dp-mdpi")
    fun wideScreenSplitsTheLettersWithMiddleKeysOnBothHalves() {
        val ime = Ime.show()
        // At 700 dp wide, the split view draws two halves and g sits on both, so two nodes carry
        // its label. Case is ignored, since shift state may label it G.
        assertEquals(2, ime.nodes().count { n -> with(Ime) { n.labels() }.any { it.equals("g", true) } })
        save(KeyboardSettings(splitView = false))
        ime.reshow()
        assertEquals(1, ime.nodes().count { n -> with(Ime) { n.labels() }.any { it.equals("g", true) } })
    }

    @Test
    fun shiftGoesOnceThenCapsLockThenOff() {
        // With auto-capitalize off, letters are lower case unless shift is used, which isolates
        // the shift states.
        save(KeyboardSettings(autoCapitalize = false))
        val ime = Ime.show()
        // One Shift capitalizes only the next letter, giving "Ab". Two more taps lock caps, giving
        // "CD". The key, now labelled Caps lock, turns it off, giving "e".
        ime.tap("Shift")
        ime.type("ab")
        ime.tap("Shift")
        ime.tap("Shift")
        ime.type("cd")
        ime.tap("Caps lock")
        ime.type("e")
        // A picked accent uses up the one-letter shift.
        ime.tap("Shift")
        // With shift on, the long press shows the upper-case accents. Picking É uses up the shift,
        // so b comes out lower case.
        ime.longPress("E")
        ime.tap("É")
        ime.tap("b")
        assertEquals("AbCDeÉb", ime.text)
    }

    @Test
    fun longPressOffersAccentsAndTypesTheDigitHint() {
        val ime = Ime.show(text = "x")
        // The long press on e shows its digit hint 3 beside its accents. Picking é types it, and a
        // long press on w with no pick types its hint 2.
        ime.longPress("e")
        assertTrue(ime.has("3") && ime.has("é") && ime.has("ë"))
        ime.tap("é")
        ime.longPress("w")
        assertEquals("xé2", ime.text)
        // The accent popup closed with the pick, so ë no longer shows.
        assertFalse(ime.has("ë"))

        // Nine choices on o all fit on the screen, narrowed, and the last one can be picked.
        ime.longPress("o")
        // Each accent of o must lie within the input view's width and keep a positive width, so
        // the popup narrows its keys instead of running off screen.
        val width = ime.view.width
        for (accent in listOf("ó", "ò", "ô", "ö", "õ", "ø", "œ")) {
            val bounds = ime.node(accent).boundsInRoot
            assertTrue("$accent at $bounds", bounds.left >= 0f && bounds.right <= width && bounds.width > 0f)
        }
        ime.tap("œ")
        assertEquals("xé2œ", ime.text)
    }

    @Test
    fun responseSpeedDecidesWhenALetterCommits() {
        // NORMAL commits on touch-up: nothing happens on down, and b arrives on up.
        val normal = Ime.show(text = "x")
        normal.down("b")
        assertEquals("x", normal.text)
        normal.up("b")
        assertEquals("xb", normal.text)

        save(KeyboardSettings(responseSpeed = ResponseSpeed.FASTEST))
        val fastest = Ime.show(text = "x")
        // FASTEST commits b on touch-down already.
        fastest.down("b")
        assertEquals("xb", fastest.text)
        fastest.up("b")
        // On touch-down too, but the long press takes the letter back for its digit.
        fastest.longPress("w")
        // The w typed on down is replaced by the digit hint, leaving "xb2".
        assertEquals("xb2", fastest.text)

        // FAST holds a letter with accents back a moment; a next key commits it first.
        save(KeyboardSettings(responseSpeed = ResponseSpeed.FAST))
        val fast = Ime.show(text = "x")
        // e has accents, so FAST holds it back. Tapping b commits the held e before b, giving
        // "xeb".
        fast.tap("e")
        assertEquals("x", fast.text)
        fast.tap("b")
        assertEquals("xeb", fast.text)
        fast.tap("e")
        // The idle matches FAST's 110 ms accent delay checked in RulesTest, after which the held e
        // commits alone.
        Ime.idle(110)
        assertEquals("xebe", fast.text)
        // A picked accent commits at once, and the key right after it types.
        fast.longPress("e")
        fast.tap("é")
        fast.tap("b")
        assertEquals("xebeéb", fast.text)
    }

    @Test
    fun backspaceDeletesCharSelectionAndWholeEmojiAndRepeatsWhileHeld() {
        // The emoji is one surrogate pair, and a single backspace removes both code units.
        val ime = Ime.show(text = "ab\uD83D\uDE00")
        ime.tap("Backspace")
        assertEquals("ab", ime.text)
        // Selecting "a" makes backspace delete exactly the selection.
        ime.edit.setSelection(0, 1)
        ime.tap("Backspace")
        assertEquals("b", ime.text)

        val held = Ime.show(text = "abcdefghij")
        held.down("Backspace")
        // The key is held for 400 + 55 × 4 = 620 ms of looper time. Between one and five of the
        // ten letters must remain, so deletion repeated while held.
        Ime.idle(400 + 55 * 4)
        held.up("Backspace")
        val left = held.text.length
        assertTrue("left $left", left in 1..5)
        // The length must not change in the 500 ms after release, so repeating stops on touch-up.
        Ime.idle(500)
        assertEquals(left, held.text.length)
    }

    @Test
    fun enterRunsTheFieldActionOrTypesANewline() {
        val ime = Ime.show(imeOptions = EditorInfo.IME_ACTION_SEND)
        val actions = mutableListOf<Int>()
        // The listener records each editor action id and returns true to consume it.
        ime.edit.setOnEditorActionListener { _, id, _ -> actions += id; true }
        ime.tap("Enter")
        assertEquals(listOf(EditorInfo.IME_ACTION_SEND), actions)

        val multi = Ime.show(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, text = "a")
        // A multi-line field gets a newline from Enter instead of an action.
        multi.tap("Enter")
        assertEquals("a\n", multi.text)
    }

    @Test
    fun spaceTypesASpaceAndDraggingMovesTheCursor() {
        val ime = Ime.show(text = "hello world")
        // The drag goes 30 dp left, turned into px by density. The text stays unchanged and the
        // cursor moves from 11 into 5..9.
        ime.drag("Space", dx = -30f * ime.view.resources.displayMetrics.density)
        assertEquals("hello world", ime.text)
        assertTrue(ime.edit.selectionStart in 5..9)
        // The cursor goes back to the end before the plain tap checks that a space is typed.
        ime.edit.setSelection(11)
        ime.tap("Space")
        assertEquals("hello world ", ime.text)
    }

    @Test
    fun symbolReturnsToLettersOnlyWhenThatIsOn() {
        val ime = Ime.show()
        ime.tap("?123")
        // By default one symbol returns to the letters page, so q shows again.
        ime.tap("@")
        assertTrue(ime.has("q"))
        save(KeyboardSettings(returnToLettersAfterSymbol = false))
        ime.reshow()
        // With the return turned off, the page stays on symbols, so @ and ! type in a row after
        // the earlier @.
        ime.tap("?123")
        ime.tap("@")
        ime.tap("!")
        assertEquals("@@!", ime.text)
    }

    @Test
    fun xdLongPressSendsInAnEmptyFieldAndInsertsOtherwise() {
        // AZERTY with the xD key on, over a SEND field, so both the insert and the action can be
        // seen.
        save(KeyboardSettings(layout = KeyboardLayout.AZERTY, xdKey = true))
        val empty = Ime.show(imeOptions = EditorInfo.IME_ACTION_SEND)
        val actions = mutableListOf<Int>()
        empty.edit.setOnEditorActionListener { _, id, _ -> actions += id; true }
        empty.tap("xD")
        assertEquals("", empty.text)
        empty.longPress("xD")
        // After a tap and a long press in the empty field, the field holds "xD" and exactly one
        // SEND has run.
        assertEquals("xD" to listOf(EditorInfo.IME_ACTION_SEND), empty.text to actions)

        val typed = Ime.show(text = "hi")
        typed.longPress("xD")
        // After a word, the long press inserts xD with a leading space, as resolveXdAction gives
        // for "i" in RulesTest.
        assertEquals("hi xD", typed.text)
    }

    @Test
    fun settingsKeyOpensSettingsWithADotWhenAnUpdateWaits() {
        val ime = Ime.show()
        assertFalse(ime.has("Update available"))
        ime.tap("Settings")
        // The settings key starts SettingsActivity, read from the application's started-activity
        // queue.
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // These are the update store flags the keyboard reads; after reshow they show the dot.
        app.getSharedPreferences("aml_secure_keyboard_update", Context.MODE_PRIVATE).edit()
            .putBoolean("update_available", true).putInt("remote_build", 10300).commit()
        ime.reshow()
        assertTrue(ime.has("Update available"))
        // With the indicator setting off, the dot hides even though an update is still flagged.
        save(KeyboardSettings(showUpdateIndicator = false))
        ime.reshow()
        assertFalse(ime.has("Update available"))
    }

    @Test
    fun hapticsFollowTheSetting() {
        val ime = Ime.show()
        val root = Ime.composeRoot(ime.view) as View
        ime.tap("q")
        // With haptics on by default, a key tap performs KEYBOARD_TAP on the Compose root view.
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(root).lastHapticFeedbackPerformed())

        save(KeyboardSettings(haptics = false))
        val quiet = Ime.show()
        quiet.tap("q")
        // A fresh show reads haptics off; -1 means that root performed no feedback.
        assertEquals(-1, shadowOf(Ime.composeRoot(quiet.view) as View).lastHapticFeedbackPerformed())
    }
}
