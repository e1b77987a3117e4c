/*
 * Robolectric tests of the emoji drawer, the asset-backed emoji catalog and the recents history.
 * The drawer test drives a shown keyboard through the Ime helper. It scrolls the drawer's
 * scrollable node to collect section titles, types an emoji, and checks that recents lead the list
 * after scrolling back up. The catalog test builds a zip laid out like an APK, mounts it in a
 * fresh AssetManager behind a ContextWrapper, and calls the private loadUnlocked by reflection.
 * The history test records entries through EmojiHistory and reads them back against one pack.
 */
package one.aml.securekeyboard

import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.compose.ui.semantics.SemanticsActions
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import one.aml.securekeyboard.Ime.Companion.labels
import one.aml.securekeyboard.emoji.EmojiCatalog
import one.aml.securekeyboard.emoji.EmojiEntry
import one.aml.securekeyboard.emoji.EmojiHistory
import one.aml.securekeyboard.emoji.EmojiPack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class EmojiTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun drawerListsTheSectionsAndAPickIsTypedAndLeadsTheRecents() {
        // The field starts with "a" so the typed emoji and the backspaces can be checked against a
        // known prefix.
        val ime = Ime.show(text = "a")
        ime.tap("Emoji")
        val seen = mutableListOf<String>()
        // Twelve passes of a 300 px scroll each. A pass adds only titles that are section titles
        // and not yet seen, in order of first sight, so the final list matches only if every
        // section shows and in catalog order.
        repeat(12) {
            seen += ime.nodes().flatMap { it.labels() }.filter { it in EmojiCatalog.sectionTitles.map { (_, t) -> t } && it !in seen }
            // Scrolls the first node offering ScrollBy down by 300 px; idling lets the list lay
            // out the next titles before the next pass reads them.
            ime.nodes().first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 300f)
            Ime.idle(20)
        }
        // sectionTitles holds pairs whose second element is the title shown on screen.
        assertEquals(EmojiCatalog.sectionTitles.map { it.second }, seen)

        // This is the same text that the catalog test expects codepoints 1f1eb-1f1f7 to yield,
        // committed right after "a".
        ime.tap("\uD83C\uDDEB\uD83C\uDDF7")
        assertEquals("a\uD83C\uDDEB\uD83C\uDDF7", ime.text)
        // Two backspaces are needed to get back from the emoji to "a".
        ime.tap("Backspace")
        ime.tap("Backspace")
        assertEquals("a", ime.text)
        // A scroll far past the content returns the drawer to its top, where the recents section
        // is drawn first.
        ime.nodes().first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, -5000f)
        Ime.idle(20)
        val labels = ime.nodes().flatMap { it.labels() }
        // The recents title and the just-picked emoji lead the labels, so the pick was recorded
        // even though its text was deleted again.
        assertEquals(listOf("Recently used", "\uD83C\uDDEB\uD83C\uDDF7"), labels.take(2))
        ime.tap("ABC")
        assertTrue(ime.has("q"))
    }

    @Test
    fun catalogLeavesOutMissingPacksAndBadCodepoints() {
        // Entries go under an assets/ prefix so AssetManager can read the zip as an asset path, as
        // it would an APK.
        val apk = File.createTempFile("emoji", ".zip")
        ZipOutputStream(apk.outputStream()).use { zip ->
            fun put(name: String, text: String) {
                zip.putNextEntry(ZipEntry("assets/$name"))
                zip.write(text.toByteArray())
            }
            // The pack list names "gone", which has no manifest, and "ok", which does.
            put("emoji/packs.json", """{"packs": ["gone", "ok"]}""")
            // The expected result keeps only the flag entry, so both the non-hex codepoint and the
            // entry with an empty id must be dropped.
            put("ok/manifest.json", """{"emojis": [{"id": "bad", "codepoint": "zz"}, {"id": "", "codepoint": "1f600"}, {"id": "flag", "codepoint": "1f1eb-1f1f7"}]}""")
        }
        // The no-argument constructor and addAssetPath are reached by reflection to build an asset
        // manager over just this zip.
        val assets = AssetManager::class.java.getConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        val context = object : ContextWrapper(app) {
            override fun getAssets() = assets
            // Returning the wrapper here too means code that switches to the application context
            // still sees the zip's assets.
            override fun getApplicationContext() = this
        }
        // loadUnlocked is private, so it is opened and called by reflection on the EmojiCatalog
        // object with the wrapped context.
        val load = EmojiCatalog::class.java.getDeclaredMethod("loadUnlocked", android.content.Context::class.java)
        load.isAccessible = true
        val packs = load.invoke(EmojiCatalog, context) as List<*>
        val flag = EmojiEntry("ok", "flag", "1f1eb-1f1f7", "flag")
        assertEquals(listOf(EmojiPack("ok", "ok", listOf(flag))), packs)
        // unicode turns the dash-separated hex codepoints into their UTF-16 text, here two
        // surrogate pairs.
        assertEquals("\uD83C\uDDEB\uD83C\uDDF7", flag.unicode)
    }

    @Test
    fun historyKeepsTheNewestFirstWithoutRepeatsUpToTwenty() {
        // Twenty-five entries e1 to e25 with distinct codepoints; for example, e1 gets 1f601 and
        // e25 gets 1f619.
        val pack = EmojiPack("p", "P", (1..25).map { EmojiEntry("p", "e$it", "1f6%02x".format(it), "") })
        val history = EmojiHistory(app)
        pack.emojis.forEach(history::record)
        // Index 20 is e21. Recording it again must move it to the front, not add a second copy.
        history.record(pack.emojis[20])
        val recent = history.load(listOf(pack))
        // The newest-first order is e21, e25, e24, e23, e22, then e20 down. Keeping twenty means
        // e21, four from e25 to e22, and fifteen from e20 to e6, so e1 to e5 fall off.
        assertEquals(20, recent.size)
        assertEquals(listOf("e21", "e25", "e24"), recent.take(3).map { it.id })
        assertEquals("e6", recent.last().id)
    }
}
