/*
 * Holds one emoji's pack, id, codepoint key and label; unicode is decoded lazily once.
 */
package one.aml.securekeyboard.emoji

data class EmojiEntry(
    val packId: String,
    val id: String,
    val codepoint: String,
    val label: String,
) {
    val unicode: String? by lazy { EmojiCatalog.codepointToUnicode(codepoint) }
}
