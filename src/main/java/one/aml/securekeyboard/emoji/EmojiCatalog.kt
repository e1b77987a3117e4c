/*
 * Reads emoji packs from app assets and turns hyphen-separated hex codepoint keys into Unicode
 * strings. load reads emoji/packs.json for an ordered list of pack ids, then reads each pack's
 * manifest. It keeps only entries whose id and codepoint are present and decodable, and drops
 * packs that end up empty. The parsed list is cached process-wide, and later calls return it
 * without touching assets. sectionTitles pairs the pack-id constants with display headings.
 */
package one.aml.securekeyboard.emoji

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Loads emoji packs from assets and resolves codepoint keys to Unicode. */
object EmojiCatalog {
    const val YELLOW_HEADS = "yellow_heads"
    const val SMILEYS_EXTRA = "smileys_extra"
    const val ANIMALS_NATURE = "animals_nature"
    const val FOOD_DRINK = "food_drink"
    const val CELEBRATIONS = "celebrations"
    const val FLAGS = "flags"

    /**
     * Volatile lets the unlocked read in load see a list that another thread stored inside the
     * lock.
     */
    @Volatile
    private var cached: List<EmojiPack>? = null

    /**
     * The fast path returns the cache without locking; inside the lock the cache is checked again,
     * so a caller that waited reuses the first result instead of parsing again.
     */
    fun load(context: Context): List<EmojiPack> {
        cached?.let { return it }
        synchronized(this) {
            return cached ?: loadUnlocked(context.applicationContext).also { cached = it }
        }
    }

    /**
     * Example: "1f1fa-1f1f8" yields two code points, while "1f44d" yields one; any piece that is
     * not hex, including an empty one, makes the whole result null.
     */
    fun codepointToUnicode(codepoint: String): String? {
        val cps = codepoint.split('-')
        if (cps.isEmpty()) return null
        val sb = StringBuilder()
        for (cp in cps) {
            val code = cp.toIntOrNull(16) ?: return null
            sb.appendCodePoint(code)
        }
        return sb.toString()
    }

    private fun loadUnlocked(context: Context): List<EmojiPack> {
        val assets = context.assets
        // A missing or malformed top-level manifest throws out of load, and nothing is cached.
        val manifestText = assets.open("emoji/packs.json").bufferedReader().use { it.readText() }
        val root = JSONObject(manifestText)
        val packIds: JSONArray = root.getJSONArray("packs")
        val result = ArrayList<EmojiPack>(packIds.length())
        for (i in 0 until packIds.length()) {
            val packId = packIds.getString(i)
            val packJson =
                try {
                    assets.open("$packId/manifest.json").bufferedReader().use { it.readText() }
                } catch (_: Exception) {
                    // A pack whose manifest cannot be opened is skipped, and the remaining packs
                    // still load.
                    continue
                }
            val pack = JSONObject(packJson)
            val name = pack.optString("name").ifBlank { packId }
            // A pack without an emojis array throws here and fails the whole load.
            val emojisJson = pack.getJSONArray("emojis")
            val emojis = ArrayList<EmojiEntry>(emojisJson.length())
            for (j in 0 until emojisJson.length()) {
                val o = emojisJson.getJSONObject(j)
                val eid = o.optString("id").trim()
                val cp = o.optString("codepoint").trim()
                // Entries lacking an id or codepoint after trimming are dropped; a blank label
                // falls back to the id.
                if (eid.isEmpty() || cp.isEmpty()) continue
                val entry =
                    EmojiEntry(
                        packId = packId,
                        id = eid,
                        codepoint = cp,
                        label = o.optString("label").ifBlank { eid },
                    )
                // Entries whose codepoint cannot be decoded are dropped, so every kept entry has
                // non-null unicode.
                if (entry.unicode == null) continue
                emojis.add(entry)
            }
            // Pack order follows packs.json, minus skipped and empty packs.
            if (emojis.isNotEmpty()) result += EmojiPack(packId, name, emojis)
        }
        return result
    }

    val sectionTitles: List<Pair<String, String>> =
        listOf(
            YELLOW_HEADS to "Yellow heads",
            SMILEYS_EXTRA to "Hearts & hands",
            ANIMALS_NATURE to "Animals & nature",
            FOOD_DRINK to "Food & drink",
            CELEBRATIONS to "Celebrations",
            FLAGS to "Flags",
        )
}
