/*
 * Renders the keyboard's emoji page: a fixed-height, eight-column scrolling grid of emoji grouped
 * under section headers, with an ABC key and a backspace key laid over its bottom edge.
 * EmojiDrawerPage orders sections by EmojiCatalog.sectionTitles and shows a "Recently used"
 * section first when recent is non-empty. Cell and emoji sizes are derived from the measured
 * width. Taps on emoji go to onPick, and backspace reports press-down and press-up separately so
 * the caller can handle holding the key.
 */
package one.aml.securekeyboard.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import one.aml.securekeyboard.emoji.EmojiCatalog
import one.aml.securekeyboard.emoji.EmojiEntry
import one.aml.securekeyboard.emoji.EmojiPack
import one.aml.securekeyboard.prefs.KeyboardSettings
import one.aml.securekeyboard.ui.theme.KeyboardPalette

/**
 * Drives both the grid's column count and the cell-size arithmetic below, so changing it rescales
 * the emoji too.
 */
private const val EMOJI_COLUMNS = 8
private const val GRID_H_PAD_DP = 8f
private const val GRID_V_PAD_DP = 6f
/**
 * Added to four key heights so this page is as tall as the letter page and switching pages does
 * not resize the keyboard.
 */
private const val LETTER_PAGE_ROW_GAPS_DP = 15f

private const val CELL_GAP_DP = 2f
/**
 * With two end keys at 3 each, ABC and backspace each take 3/20 of the width and the gap takes
 * 14/20.
 */
private const val MIDDLE_WEIGHT = 14f
private const val END_KEY_WEIGHT = 3f

@Composable
fun EmojiDrawerPage(
    packs: List<EmojiPack>,
    recent: List<EmojiEntry>,
    keyHeight: Dp,
    palette: KeyboardPalette,
    settings: KeyboardSettings,
    onPick: (EmojiEntry) -> Unit,
    onBackToLetters: () -> Unit,
    onBackspaceDown: () -> Unit,
    onBackspaceUp: () -> Unit,
) {
    // Keeps catalog order but drops titles whose pack is absent or empty; e.g. catalog A, B, C
    // with packs A (filled) and B (empty) yields only A.
    val sections = remember(packs) {
        EmojiCatalog.sectionTitles.mapNotNull { (id, title) ->
            packs.find { it.packId == id }?.takeIf { it.emojis.isNotEmpty() }?.let { id to title }
        }
    }
    // associateBy keeps the last pack when two share a packId.
    val byPack = remember(packs) { packs.associateBy { it.packId } }

    // Same height as four key rows plus the letter page's row gaps.
    val gridHeight = keyHeight * 4 + LETTER_PAGE_ROW_GAPS_DP.dp
    // Section header size follows key height.
    val sectionSp = (keyHeight.value * 0.24f).coerceIn(11f, 13f)

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(gridHeight)
            .clip(RoundedCornerShape(12.dp))
            .background(palette.background),
    ) {
        // Width left for emoji after side padding and the seven gaps between eight columns; for
        // maxWidth 360dp: 360 - 16 - 14 = 330dp.
        val usable = maxWidth - (GRID_H_PAD_DP * 2).dp - (CELL_GAP_DP * (EMOJI_COLUMNS - 1)).dp
        // 330 / 8 = 41.25dp, and then 41.25 * 0.72 ≈ 29.7dp of emoji, inside the 22 to 36 clamp.
        // The grid sets the real cell widths itself; this value only sizes the glyphs.
        val cellSize = (usable / EMOJI_COLUMNS).coerceAtLeast(28.dp)
        val emojiSize = (cellSize * 0.72f).coerceIn(22.dp, 36.dp)

        // The extra keyHeight of bottom padding lets the last emoji row scroll clear of the
        // overlaid ABC and backspace row.
        LazyVerticalGrid(
            columns = GridCells.Fixed(EMOJI_COLUMNS),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = GRID_H_PAD_DP.dp,
                top = GRID_V_PAD_DP.dp,
                end = GRID_H_PAD_DP.dp,
                bottom = keyHeight + GRID_V_PAD_DP.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(CELL_GAP_DP.dp),
            horizontalArrangement = Arrangement.spacedBy(CELL_GAP_DP.dp),
        ) {
            if (recent.isNotEmpty()) {
                // A full-line span forces each header onto its own row, so a section never starts
                // mid-row.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    SectionLabel("Recently used", palette, sectionSp)
                }
                // The "r-" prefix keeps recent keys distinct from the same emoji's key in its own
                // pack section, since lazy grid keys must be unique.
                items(recent, key = { "r-${it.packId}-${it.id}" }) { entry ->
                    EmojiCell(entry, palette, emojiSize, onPick)
                }
            }
            for ((packId, title) in sections) {
                // sections and byPack come from the same packs, so this lookup normally succeeds.
                val pack = byPack[packId] ?: continue
                item(span = { GridItemSpan(maxLineSpan) }) {
                    SectionLabel(title, palette, sectionSp)
                }
                items(pack.emojis, key = { "${it.packId}-${it.id}" }) { entry ->
                    EmojiCell(entry, palette, emojiSize, onPick)
                }
            }
        }

        // Bottom row: ABC (left) and Backspace (right) bracket the long middle space.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(bottom = 0.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            KeyButton(
                modifier = Modifier
                    .weight(END_KEY_WEIGHT)
                    .shadow(3.dp, RoundedCornerShape(10.dp)),
                keyHeight = keyHeight.value,
                palette = palette,
                settings = settings,
                label = "ABC",
                contentDescription = "Letters",
                fillColor = true,
                handlers = KeyHandlers(onTap = { onBackToLetters() }),
            )
            // Nothing is drawn over the middle of the bottom edge, so emoji stay visible between
            // the two keys.
            Spacer(modifier = Modifier.weight(MIDDLE_WEIGHT))
            // onCancel also calls onBackspaceUp, so an interrupted press still ends the hold.
            KeyButton(
                modifier = Modifier
                    .weight(END_KEY_WEIGHT)
                    .shadow(3.dp, RoundedCornerShape(10.dp)),
                keyHeight = keyHeight.value,
                palette = palette,
                settings = settings,
                icon = Icons.AutoMirrored.Outlined.Backspace,
                contentDescription = "Backspace",
                fillColor = true,
                handlers = KeyHandlers(onPressDown = onBackspaceDown, onPressUp = onBackspaceUp, onCancel = onBackspaceUp),
            )
        }
    }
}

/**
 * Dims the header to 55% of the foreground colour so it reads as a label rather than a tappable
 * emoji.
 */
@Composable
private fun SectionLabel(title: String, palette: KeyboardPalette, sizeSp: Float) {
    Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 6.dp),
        color = palette.foreground.copy(alpha = 0.55f),
        fontSize = sizeSp.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun EmojiCell(entry: EmojiEntry, palette: KeyboardPalette, emojiSize: Dp, onPick: (EmojiEntry) -> Unit) {
    // An entry with no unicode draws nothing and is not clickable.
    val glyph = entry.unicode ?: return
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(10.dp))
            .clickable { onPick(entry) },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = glyph,
            color = palette.foreground,
            fontSize = emojiSize.value.sp,
            textAlign = TextAlign.Center,
        )
    }
}
