/*
 * Persists keyboard settings in a private SharedPreferences file and holds stateless rules that
 * turn settings into key behavior. load() reads each key and repairs missing, unknown or legacy
 * values into defaults, save() writes fields back as lowercase enum names or primitives, and
 * update() chains them as a read-modify-write. The companion helpers return key heights, commit
 * modes, accent delays and capitalization or symbol-return decisions without touching storage.
 */
package one.aml.securekeyboard.prefs

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

class KeyboardPrefs(context: Context) {
    /**
     * Opened through the application context, so holding this object does not keep the caller's
     * Context, such as an Activity, alive.
     */
    private val prefs =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Each field falls back on its own: a stored layout of "dvorak" matches no entry, parseLayout
     * returns null, and defaultLayout() picks from the device locale.
     */
    fun load(): KeyboardSettings {
        return KeyboardSettings(
            layout = parseLayout(prefs.getString(KEY_LAYOUT, null)) ?: defaultLayout(),
            appearance = parseAppearance(prefs.getString(KEY_APPEARANCE, null)) ?: KeyboardAppearance.PURPLE,
            haptics = prefs.getBoolean(KEY_HAPTICS, true),
            autoCapitalize = prefs.getBoolean(KEY_AUTO_CAP, true),
            responseSpeed = parseSpeed(prefs.getString(KEY_SPEED, null)) ?: ResponseSpeed.NORMAL,
            border =
                BorderSettings(
                    enabled = prefs.getBoolean(KEY_BORDER_ENABLED, false),
                    width = normalizeWidth(prefs.getFloat(KEY_BORDER_WIDTH, 0.5f)),
                    color = parseBorderColor(prefs.getString(KEY_BORDER_COLOR, null)),
                ),
            size = parseSize(prefs),
            splitView =
                if (prefs.contains(KEY_SPLIT_VIEW)) prefs.getBoolean(KEY_SPLIT_VIEW, true) else true,
            showDigitHints =
                if (prefs.contains(KEY_DIGIT_HINTS)) prefs.getBoolean(KEY_DIGIT_HINTS, true) else true,
            xdKey =
                if (prefs.contains(KEY_XD_KEY)) prefs.getBoolean(KEY_XD_KEY, true) else true,
            showUpdateIndicator =
                if (prefs.contains(KEY_UPDATE_INDICATOR)) {
                    prefs.getBoolean(KEY_UPDATE_INDICATOR, true)
                } else {
                    true
                },
            topBorderColor = parseTopBorderColor(prefs.getString(KEY_TOP_BORDER_COLOR, null)),
            returnToLettersAfterSymbol =
                if (prefs.contains(KEY_RETURN_TO_LETTERS)) {
                    prefs.getBoolean(KEY_RETURN_TO_LETTERS, true)
                } else {
                    true
                },
        )
    }

    /**
     * Enum names are lowercased with Locale.US, so LIGHT_GRAY is stored as "light_gray", a
     * spelling every parser here accepts. Round trip: appearance "mini_round" loads as PURPLE with
     * size MINI_ROUND, and saving writes "purple" and a size of "mini_round", so later loads keep
     * MINI_ROUND through the size key.
     */
    fun save(settings: KeyboardSettings) {
        prefs.edit()
            .putString(KEY_LAYOUT, settings.layout.name.lowercase(Locale.US))
            .putString(KEY_APPEARANCE, settings.appearance.name.lowercase(Locale.US))
            .putBoolean(KEY_HAPTICS, settings.haptics)
            .putBoolean(KEY_AUTO_CAP, settings.autoCapitalize)
            .putString(KEY_SPEED, settings.responseSpeed.name.lowercase(Locale.US))
            .putBoolean(KEY_BORDER_ENABLED, settings.border.enabled)
            .putFloat(KEY_BORDER_WIDTH, settings.border.width)
            .putString(KEY_BORDER_COLOR, settings.border.color.name.lowercase(Locale.US))
            .putString(KEY_SIZE, settings.size.name.lowercase(Locale.US))
            .putBoolean(KEY_SPLIT_VIEW, settings.splitView)
            .putBoolean(KEY_DIGIT_HINTS, settings.showDigitHints)
            .putBoolean(KEY_XD_KEY, settings.xdKey)
            .putBoolean(KEY_UPDATE_INDICATOR, settings.showUpdateIndicator)
            .putString(
                KEY_TOP_BORDER_COLOR,
                settings.topBorderColor.name.lowercase(Locale.US),
            )
            .putBoolean(KEY_RETURN_TO_LETTERS, settings.returnToLettersAfterSymbol)
            .remove(KEY_COMPACT_MODE_LEGACY)
            .apply()
    }

    /**
     * The transform receives freshly loaded settings, so fields it leaves alone are written back
     * as loaded, rewriting any legacy values in their current form.
     */
    fun update(transform: (KeyboardSettings) -> KeyboardSettings) {
        save(transform(load()))
    }

    companion object {
        private const val PREFS_NAME = "aml_secure_keyboard_prefs"
        private const val KEY_LAYOUT = "layout"
        private const val KEY_APPEARANCE = "appearance"
        private const val KEY_HAPTICS = "haptics"
        private const val KEY_AUTO_CAP = "auto_capitalize"
        private const val KEY_SPEED = "response_speed"
        private const val KEY_BORDER_ENABLED = "border_enabled"
        private const val KEY_BORDER_WIDTH = "border_width"
        private const val KEY_BORDER_COLOR = "border_color"
        private const val KEY_SIZE = "keyboard_size"
        private const val KEY_COMPACT_MODE_LEGACY = "compact_mode"
        private const val KEY_SPLIT_VIEW = "split_view"
        private const val KEY_DIGIT_HINTS = "show_digit_hints"
        private const val KEY_XD_KEY = "xd_key"
        private const val KEY_UPDATE_INDICATOR = "show_update_indicator"
        private const val KEY_TOP_BORDER_COLOR = "top_border_color"
        private const val KEY_RETURN_TO_LETTERS = "return_to_letters_after_symbol"

        fun keyHeightScale(size: KeyboardSize): Float =
            when (size) {
                // The when is exhaustive over KeyboardSize, so a new size will not compile here
                // until given a scale.
                KeyboardSize.NORMAL -> 1.0f
                KeyboardSize.COMPACT -> 0.8f
                KeyboardSize.MINI, KeyboardSize.MINI_ROUND -> 0.6f
            }

        fun keyHeightDp(
            screenHeightDp: Int,
            size: KeyboardSize,
        ): Float {
            // The base is 8.8% of screen height clamped to 50..64 dp, then scaled. Examples: 800
            // dp gives 70.4, clamped to 64, and COMPACT gives 51.2; 400 dp gives 35.2, raised to
            // 50, and MINI gives 30.
            val base = (screenHeightDp * 0.088f).coerceIn(50f, 64f)
            return (base * keyHeightScale(size)).coerceIn(30f, 64f)
        }

        /**
         * Any language code beginning with "fr" selects AZERTY; Locale.US lowercasing keeps the
         * check free of locale-specific case rules.
         */
        fun defaultLayout(languageCode: String = Locale.getDefault().language): KeyboardLayout =
            if (languageCode.lowercase(Locale.US).startsWith("fr")) {
                KeyboardLayout.AZERTY
            } else {
                KeyboardLayout.QWERTY
            }

        // Every speed tier above NORMAL responds on touch-down.
        fun respondsOnPress(speed: ResponseSpeed): Boolean = speed != ResponseSpeed.NORMAL

        /**
         * Commit mode for a key. A key with a conflicting long-press action
         * commits on tap-up, unless its commit can be undone by the long-press
         * ([undoableOnLongPress]). Other keys commit on touch-down when the
         * speed tier responds on press or when [forcePress] is set.
         */
        fun keyCommitMode(
            speed: ResponseSpeed,
            conflictsWithLongPress: Boolean,
            undoableOnLongPress: Boolean,
            forcePress: Boolean = false,
        ): KeyCommitMode =
            when {
                // Conflicts are checked first, so forcePress cannot make a conflicting key commit
                // on touch-down without undo. Example: NORMAL speed, conflicting, not undoable,
                // forcePress true gives ON_TAP; without the conflict it gives ON_PRESS.
                conflictsWithLongPress && undoableOnLongPress -> KeyCommitMode.ON_PRESS_UNDO_LONG_PRESS
                conflictsWithLongPress -> KeyCommitMode.ON_TAP
                forcePress || respondsOnPress(speed) -> KeyCommitMode.ON_PRESS
                else -> KeyCommitMode.ON_TAP
            }

        /**
         * Delay before committing an accented letter. Only ``FAST`` defers;
         * ``NORMAL`` and ``FASTEST`` commit at once.
         */
        fun accentDeferMs(speed: ResponseSpeed): Long =
            when (speed) {
                ResponseSpeed.NORMAL, ResponseSpeed.FASTEST -> 0L
                // FAST is the only tier with a delay; the exhaustive when forces a new
                // ResponseSpeed entry to be given one.
                ResponseSpeed.FAST -> 110L
            }

        /**
         * True for an empty or missing text, after a newline, or after ".",
         * "?" or "!" followed by at least one space, tab or carriage return.
         */
        fun shouldAutoCapitalize(textBeforeCursor: CharSequence?): Boolean {
            val text = textBeforeCursor ?: return true
            var needsSpace = false
            // Scans backward from the cursor, skipping spaces, tabs and carriage returns while
            // noting one was seen; the first other character decides. "Hi. " gives true, "Hi."
            // gives false, "Hi x" gives false.
            for (i in text.indices.reversed()) {
                when (text[i]) {
                    ' ', '\t', '\r' -> needsSpace = true
                    // A newline already puts the cursor at the start of a line.
                    '\n' -> return true
                    '.', '?' -> return needsSpace
                    '!' -> return needsSpace
                    else -> return false
                }
            }
            // Reached for empty text or text made only of spaces, tabs and carriage returns.
            return true
        }

        /**
         * The symbol glyphs after which the panel snaps back to the letter
         * layout under the "Return to Letters" preference.
         */
        fun returnsToLettersAfter(value: String): Boolean = value in RETURN_TO_LETTERS_AFTER

        /**
         * A null raw equals no entry name, so a missing value returns null and load() uses
         * defaultLayout().
         */
        private fun parseLayout(raw: String?): KeyboardLayout? =
            KeyboardLayout.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }

        /**
         * The mini-round token yields PURPLE here, while parseSize turns the same token into
         * MINI_ROUND, so one stored value feeds two fields. An empty string returns null.
         */
        private fun parseAppearance(raw: String?): KeyboardAppearance? {
            val normalized = raw?.takeIf { it.isNotEmpty() }?.lowercase(Locale.US)
            if (normalized == "mini_round" || normalized == "miniround") {
                return KeyboardAppearance.PURPLE
            }
            if (normalized == "see_through" || normalized == "frosted_white") {
                // Both legacy frost looks map to WHITE.
                return KeyboardAppearance.WHITE
            }
            return KeyboardAppearance.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
        }

        // Unknown or missing names fall back to each caller's default.
        private fun parseSpeed(raw: String?): ResponseSpeed? =
            ResponseSpeed.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }

        /**
         * Never returns null: missing or unknown names, and "gray" itself, land on GRAY, matching
         * the BorderSettings default. Both light gray spellings are accepted.
         */
        private fun parseBorderColor(raw: String?): BorderColor =
            when (raw?.lowercase(Locale.US)) {
                "white" -> BorderColor.WHITE
                "pearl" -> BorderColor.PEARL
                "mint" -> BorderColor.MINT
                "lightgray", "light_gray" -> BorderColor.LIGHT_GRAY
                "black" -> BorderColor.BLACK
                else -> BorderColor.GRAY
            }

        /**
         * Anything outside the listed spellings, including "current" as save() writes CURRENT,
         * reads back as CURRENT.
         */
        private fun parseTopBorderColor(raw: String?): TopBorderColor =
            when (raw?.lowercase(Locale.US)) {
                "white" -> TopBorderColor.WHITE
                "gray", "grey" -> TopBorderColor.GRAY
                // Accepted spellings of the light gray tone.
                "lightergray", "lighter_gray", "light_gray", "lightgray" -> TopBorderColor.LIGHT_GRAY
                else -> TopBorderColor.CURRENT
            }

        /**
         * Two steps only: 0.6 or exactly 0.75 becomes 0.5, while 0.8 or 2.0 becomes 1.0.
         */
        private fun normalizeWidth(width: Float): Float = if (width <= 0.75f) 0.5f else 1.0f

        /**
         * Precedence: mini-round appearance token, then a recognized keyboard_size name, then the
         * legacy compact flag, then NORMAL. Appearance "purple" with size "compact" gives COMPACT;
         * appearance "miniround" overrides any stored size.
         */
        private fun parseSize(prefs: SharedPreferences): KeyboardSize {
            // A saved mini-round appearance token maps to the MINI_ROUND size.
            val appearanceToken = prefs.getString(KEY_APPEARANCE, null)?.lowercase(Locale.US)
            if (appearanceToken == "mini_round" || appearanceToken == "miniround") {
                return KeyboardSize.MINI_ROUND
            }
            // The inner return leaves parseSize through the inline let calls; an unrecognized size
            // name falls through to the legacy flag.
            prefs.getString(KEY_SIZE, null)?.let { raw ->
                KeyboardSize.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }?.let { return it }
            }
            // Legacy compact flag maps to MINI.
            if (prefs.contains(KEY_COMPACT_MODE_LEGACY) && prefs.getBoolean(KEY_COMPACT_MODE_LEGACY, false)) {
                return KeyboardSize.MINI
            }
            return KeyboardSize.NORMAL
        }

        /**
         * Matching is by exact string, so multi-character values and unlisted symbols such as "&",
         * "$", "(" or "." return false.
         */
        private val RETURN_TO_LETTERS_AFTER: Set<String> =
            setOf(
                "@", "\"", "'", "-", ";",
                "!", "?", "#", "~", "`", "|",
                "•", "÷", "×", "£", "¢", "€", "¥", "°", "=", "%",
                "©", "®", "™",
            )
    }
}
