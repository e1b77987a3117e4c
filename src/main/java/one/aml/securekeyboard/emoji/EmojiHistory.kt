/*
 * Keeps a most-recent-first list of used emojis as newline-separated "packId<TAB>id" keys in
 * private shared preferences, capped at MAX. record rewrites the stored list, and load maps the
 * keys back to entries from the given packs.
 */
package one.aml.securekeyboard.emoji

import android.content.Context
import android.content.SharedPreferences

/** Local recent-use list, capped at [MAX] entries and kept in shared preferences. */
class EmojiHistory(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Stored keys with no match in the given packs are skipped without being removed from storage,
     * and the result stops at MAX.
     */
    fun load(packs: List<EmojiPack>): List<EmojiEntry> {
        val byKey = HashMap<String, EmojiEntry>()
        for (pack in packs) {
            for (entry in pack.emojis) byKey["${entry.packId}\t${entry.id}"] = entry
        }
        val raw = prefs.getString(KEY, "") ?: ""
        if (raw.isBlank()) return emptyList()
        val out = ArrayList<EmojiEntry>()
        for (line in raw.split('\n')) {
            val e = byKey[line] ?: continue
            out += e
            if (out.size >= MAX) break
        }
        return out
    }

    /**
     * Moves the key to the front and drops blanks and duplicates. Example: with "a\nb" stored,
     * recording b saves "b\na". apply writes asynchronously.
     */
    fun record(entry: EmojiEntry) {
        val key = "${entry.packId}\t${entry.id}"
        val existing =
            (prefs.getString(KEY, "") ?: "")
                .split('\n')
                .filter { it.isNotBlank() && it != key }
        val updated = (listOf(key) + existing).take(MAX).joinToString("\n")
        prefs.edit().putString(KEY, updated).apply()
    }

    companion object {
        private const val PREFS = "aml_secure_keyboard_emoji"
        private const val KEY = "recent"
        private const val MAX = 20
    }
}
