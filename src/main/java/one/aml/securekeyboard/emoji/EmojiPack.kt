/*
 * Groups a pack's id, name and emoji entries; byId returns the first match or null.
 */
package one.aml.securekeyboard.emoji

data class EmojiPack(
    val packId: String,
    val name: String,
    val emojis: List<EmojiEntry>,
) {
    fun byId(id: String): EmojiEntry? = emojis.firstOrNull { it.id == id }
}
