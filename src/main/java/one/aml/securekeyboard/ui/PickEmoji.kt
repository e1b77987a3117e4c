/*
 * Adapts pickEmoji to a one-argument callback by forwarding each picked EmojiEntry with sixteen
 * values fixed at construction, so one instance can serve every pick. The states are passed as
 * MutableState holders, not as their values, so pickEmoji reads whatever they hold at the moment
 * of the pick.
 */
package one.aml.securekeyboard.ui

import android.os.Handler
import android.speech.SpeechRecognizer
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.emoji.EmojiEntry
import one.aml.securekeyboard.emoji.EmojiHistory
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/**
 * Called with the chosen EmojiEntry; pickEmoji receives the emoji history, the entry
 * list and the keyboard state, including the SpeechRecognizer state.
 */
internal class PickEmoji(
    val history: EmojiHistory,
    val list: List<EmojiEntry>,
    val actionHandler: KeyActionHandler,
    val settings: KeyboardSettings,
    val undoLastInsertOnLongPress: MutableState<Boolean>,
    val handler: Handler,
    val recentEmoji: MutableState<Any?>,
    val state2: MutableState<Float>,
    val state3: MutableState<Boolean>,
    val state4: MutableState<CharSequence?>,
    val state5: MutableState<Set<Any>>,
    val state6: MutableState<Boolean>,
    val state7: MutableState<Set<Any>>,
    val state8: MutableState<Float?>,
    val state9: MutableState<SpeechRecognizer?>,
    val view: View
) : Function1<EmojiEntry, Unit> {
    /**
     * Nothing is returned; any effect of a pick comes from pickEmoji acting on the captured
     * objects.
     */
    public override fun invoke(entry: EmojiEntry) {
        // The entry goes last, after every captured field; several Boolean and Set states sit side
        // by side and would still compile if swapped, so the order must follow pickEmoji's
        // parameter list.
        pickEmoji(history, list, actionHandler, settings, undoLastInsertOnLongPress, handler, recentEmoji, state2,
                state3, state4, state5, state6, state7, state8, state9, view, entry)
    }
}
