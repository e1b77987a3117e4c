/*
 * Composes the keyboard and runs the key engine behind it. KeyboardRoot remembers the shared
 * state: the page, shift and the labelShift copy the keys draw, one slot for a delayed letter, the
 * long-press undo flag, the backspace runnables, the space-drag anchors and the last touch. It
 * hands this state to callback objects such as CommitLetter and BackspacePress, which PageContent
 * and the emoji drawer call. Commits pass through press, scheduleDeferred or commitDeferred, which
 * keep at most one delayed letter pending, arm the undo, and end in syncAutoCapitalize. All posted
 * work goes to one Handler on the main looper, and every removal targets that same handler.
 */
@file:Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")

package one.aml.securekeyboard.ui

import android.os.Handler
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.automirrored.rounded.KeyboardReturn
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.EmojiEmotions
import androidx.compose.material.icons.rounded.KeyboardCapslock
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlin.math.abs
import kotlin.math.roundToInt
import one.aml.securekeyboard.R
import one.aml.securekeyboard.emoji.EmojiCatalog
import one.aml.securekeyboard.emoji.EmojiEntry
import one.aml.securekeyboard.emoji.EmojiHistory
import one.aml.securekeyboard.emoji.EmojiPack
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.layout.LetterLayouts
import one.aml.securekeyboard.prefs.KeyCommitMode
import one.aml.securekeyboard.prefs.KeyboardLayout
import one.aml.securekeyboard.prefs.KeyboardPrefs
import one.aml.securekeyboard.prefs.KeyboardSettings
import one.aml.securekeyboard.ui.theme.KeyboardPalette
import one.aml.securekeyboard.ui.theme.KeyboardThemes

/**
 * The wait from the first delete to the first repeat; the pace of later repeats is set by the
 * repeat step, not here.
 */
private const val BACKSPACE_REPEAT_DELAY_MS = 400L
/**
 * The finger travel, in dp at scale 1, that moves the cursor one character. spaceDragDistance
 * multiplies it by the display density and keyHeightScale, so at density 3 and scale 1 one
 * character takes 27px.
 */
private const val SPACE_STEP_DP = 9f
/**
 * The two names that can sit in heldKeys; the space and backspace steps check or change them to
 * track whether their own press is still in progress.
 */
private const val SPACE_KEY = "space"
private const val BACKSPACE_KEY = "backspace"
/**
 * At most this many characters before the cursor are read when space goes down. The drag's left
 * end is clamped to that text's length, so one drag never moves the cursor further left than this.
 */
private const val CURSOR_SCAN_CHARS = 10_000

/** SYMBOLS and SYMBOLS_MORE: two full rows, then a third row between the page toggle and backspace. */
private val SYMBOL_ROWS = listOf(
    listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"),
    listOf("@", "#", "€", "_", "&", "-", "+", "(", ")", "/"),
    listOf("*", "\"", "'", ":", ";", "!", "?", ","),
)
/**
 * These rows have the same 10, 10, 8 shape as SYMBOL_ROWS, so switching pages keeps every key in
 * place.
 */
private val SYMBOL_MORE_ROWS = listOf(
    listOf("~", "`", "|", "•", "√", "π", "÷", "×", "¶", "∆"),
    listOf("£", "¢", "$", "¥", "^", "°", "=", "{", "}", "\\"),
    listOf("%", "©", "®", "™", "[", "]", "<", ">"),
)
/**
 * The page has four columns. The third row's empty fourth cell takes the backspace key, and
 * pageContent adds a fourth row of ABC, 0, full stop and enter.
 */
private val NUMERIC_ROWS = listOf(
    listOf("1", "2", "3", "-"),
    listOf("4", "5", "6", ","),
    listOf("7", "8", "9"),
)

/**
 * The keyboard: the page shown (letters, symbols, numeric or emoji), the long-press choices over
 * it, and the state that the key engine below shares between its keys.
 */
@Composable
internal fun KeyboardRoot(
    settings: KeyboardSettings,
    preferredPage: KeyboardPage,
    keyActions: KeyActionHandler,
    onOpenSettings: () -> Unit,
    updateAvailable: Boolean,
) {
    val context = LocalContext.current
    val view = LocalView.current
    // One handler is remembered for the composition's life, because removeCallbacks only finds
    // runnables posted to the same handler.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // The page starts at preferredPage, and the LaunchedEffect below sets it again on each show.
    val page = remember { mutableStateOf(preferredPage) }
    val shift = remember { mutableStateOf(ShiftMode.OFF) }
    // The shift state the keys draw. syncAutoCapitalize copies shift into it on a later
    // main-looper message, while toggleShift sets it at once.
    val labelShift = remember { mutableStateOf(ShiftMode.OFF) }
    // Set to true when shift is chosen by hand and cleared when a letter commits; while it is
    // true, syncAutoCapitalize leaves shift alone.
    val shiftSyncSuppressed = remember { mutableStateOf(false) }
    // True while a label copy is posted, so several syncs within one message post only once.
    val shiftUiFrameScheduled = remember { mutableStateOf(false) }
    // Armed when a key commits on touch-down, so that key's long press can delete the character.
    // Any step after which the last character is no longer the one to take back clears it.
    val undoLastInsertOnLongPress = remember { mutableStateOf(false) }
    // The deferred slot: the letter waiting out its accent delay and the Runnable posted for it.
    // cancelDeferredAction clears both halves together.
    val deferredAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val deferredRunnable = remember { mutableStateOf<Runnable?>(null) }
    // The start delay of a held backspace and its repeat step; when a press ends, only the first
    // of the two is cleared.
    val backspaceDelayRunnable = remember { mutableStateOf<Runnable?>(null) }
    val backspaceRepeatRunnable = remember { mutableStateOf<Runnable?>(null) }
    // Rebuilt from every pointer event on the keyboard; the previous event is recycled before it
    // is replaced.
    val lastMotion = remember { mutableStateOf<MotionEvent?>(null) }
    // Holds SPACE_KEY and BACKSPACE_KEY while those keys are down. The space steps use it to
    // ignore an up or move that belongs to no press.
    val heldKeys = remember { mutableStateOf<Set<Any>>(emptySet()) }
    // A List<String> while long-press choices are open and null otherwise. popupIndex is the
    // tapped choice, and popupAnchorX is the finger's x when the choices opened.
    val popupChoices = remember { mutableStateOf<Any?>(null) }
    val popupIndex = remember { mutableStateOf(0) }
    val popupAnchorX = remember { mutableStateOf<Float?>(null) }
    // The space-drag state: whether the drag is on, where it is anchored, how many characters the
    // finger asks for (spaceTarget) against how many the cursor has moved (spaceMoved), the
    // pending hold timer, and the text before the cursor at touch-down.
    val spaceDragging = remember { mutableStateOf(false) }
    val spaceAnchorX = remember { mutableStateOf<Float?>(null) }
    val spaceAnchorY = remember { mutableStateOf<Float?>(null) }
    val spaceTarget = remember { mutableStateOf(0f) }
    val spaceMoved = remember { mutableStateOf<Float?>(null) }
    val spaceHold = remember { mutableStateOf<Any?>(null) }
    val spaceTextBefore = remember { mutableStateOf<CharSequence?>(null) }
    // Nothing in the keyboard starts speech input; these stay empty and are only released on leave.
    val voicePartial = remember { mutableStateOf<String?>(null) }
    val recognizer = remember { mutableStateOf<SpeechRecognizer?>(null) }

    // The catalog is loaded once per composition. allEmoji flattens its packs and is recomputed
    // only if packs changes.
    val packs = remember { EmojiCatalog.load(context) }
    val allEmoji = remember(packs) { packs.flatMap { it.emojis } }
    val history = remember { EmojiHistory(context) }
    // The recents are resolved against the loaded packs and refreshed by pickEmoji after each
    // pick.
    val recentEmoji = remember { mutableStateOf<Any?>(history.load(packs)) }

    val palette = KeyboardThemes.palette(settings.appearance)
    // keyHeight is in dp; keyHeightPx is the same height in pixels, for comparing with touch
    // coordinates as the vertical space drag does.
    val keyHeight = KeyboardPrefs.keyHeightDp(LocalConfiguration.current.screenHeightDp, settings.size)
    val keyHeightPx = with(LocalDensity.current) { keyHeight.dp.toPx() }

    // The same two state objects seen with non-null type arguments, for the KeyboardRoot wrappers
    // that take that form. The casts are unchecked, so both views share one value.
    val anyDeferred = deferredAction as MutableState<() -> Unit>
    val anyRunnable = deferredRunnable as MutableState<Runnable>
    // The shared resync that runs after page changes, drags and long presses.
    val sync = {
        syncAutoCapitalize(settings, keyActions, shiftSyncSuppressed, page, shift, mainHandler, shiftUiFrameScheduled, labelShift)
    }
    // Each callback object below gets the shared state in its own parameter order; those invoked
    // with a lambda further down receive that lambda as the action to run.
    val pressKey = PressKeyAction(deferredAction, deferredRunnable, mainHandler, undoLastInsertOnLongPress, settings, view, keyActions, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift)
    val pressNumber = PressAction(deferredAction, deferredRunnable, mainHandler, undoLastInsertOnLongPress, settings, view, keyActions, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift)
    val pressSpace = PressDeferredAction(deferredAction, deferredRunnable, mainHandler, undoLastInsertOnLongPress, settings, view, keyActions, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift)
    val pressEnter = KeyboardRootPress(anyDeferred, anyRunnable, mainHandler, undoLastInsertOnLongPress, settings, view, keyActions, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift)
    val fireImmediate = FireImmediateAction(deferredAction, deferredRunnable, mainHandler, undoLastInsertOnLongPress, settings, view, keyActions, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift)
    val fireXd = FireImmediateWithOptionalUndo(deferredAction, deferredRunnable, mainHandler, undoLastInsertOnLongPress, settings, view, keyActions, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift)
    val commitPending = CommitDeferred(deferredRunnable, mainHandler, deferredAction, undoLastInsertOnLongPress, settings, view, keyActions, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift)
    val commitPendingBeforeLeaving = KeyboardRootCommitDeferred(anyRunnable, mainHandler, anyDeferred, undoLastInsertOnLongPress, settings, view, keyActions, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift)
    val cancelPending = CancelDeferredAction(mainHandler, deferredRunnable, deferredAction)
    val dropPendingForNewField = KeyboardRootCancelDeferredAction(mainHandler, anyRunnable, anyDeferred)
    val consumeLetterUndo = ConsumeUndoForLongPress(keyActions, undoLastInsertOnLongPress, settings, shiftSyncSuppressed, page, shift, mainHandler, shiftUiFrameScheduled, labelShift)
    val consumeSpaceUndo = ConsumeUndoAction(keyActions, undoLastInsertOnLongPress, settings, shiftSyncSuppressed, page, shift, mainHandler, shiftUiFrameScheduled, labelShift)
    val disarmForXd = DisarmUndoForLongPress(undoLastInsertOnLongPress)
    val disarmOnPageChange = DisarmUndoAction(undoLastInsertOnLongPress)

    // An unchecked view of any state as MutableState<Any?>, for callback objects whose parameters
    // are typed that way.
    val anyState = { state: MutableState<*> -> state as MutableState<Any?> }
    val letter = CommitLetter(
        settings, popupChoices, DisarmUndoAction(undoLastInsertOnLongPress), view, keyActions, deferredAction, mainHandler,
        deferredRunnable, undoLastInsertOnLongPress, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift,
    )
    val symbol = CommitSymbol(keyActions, settings, page, mainHandler, shiftSyncSuppressed, shift, shiftUiFrameScheduled, labelShift, undoLastInsertOnLongPress)
    val number = CommitNumber(keyActions, settings, page, mainHandler, shiftSyncSuppressed, shift, shiftUiFrameScheduled, labelShift, undoLastInsertOnLongPress)
    val shiftKey = ToggleShift(settings, view, shift, labelShift, mainHandler, shiftSyncSuppressed, shiftUiFrameScheduled, deferredRunnable, keyActions, undoLastInsertOnLongPress)
    // Press and release get the same state objects, so the release removes exactly the runnables
    // the press posted.
    val backspaceDown = BackspacePress(
        anyState(backspaceDelayRunnable), anyState(backspaceRepeatRunnable), mainHandler, anyState(deferredRunnable),
        anyState(undoLastInsertOnLongPress), popupChoices, settings, keyActions, anyState(heldKeys),
    )
    val backspaceUp = BackspaceRelease(
        anyState(backspaceDelayRunnable), anyState(backspaceRepeatRunnable), mainHandler, anyState(deferredRunnable),
        anyState(undoLastInsertOnLongPress), popupChoices, settings, keyActions, anyState(heldKeys),
    )
    val alternative = ShowAlternatives(
        settings, popupChoices, keyActions, mainHandler, spaceDragging, heldKeys, shiftSyncSuppressed,
        undoLastInsertOnLongPress, spaceTarget, view, spaceDragging, popupAnchorX, lastMotion,
    )
    val pick = PickChoice(
        keyActions, undoLastInsertOnLongPress, spaceTarget, mainHandler, spaceDragging, settings, view,
        shiftSyncSuppressed, shiftUiFrameScheduled, spaceTarget, popupChoices, popupIndex,
    )
    val spaceChars = SpaceDragDistance(settings, view, anyState(lastMotion), spaceHold, spaceAnchorX, mainHandler, spaceDragging, spaceTextBefore)
    val spaceSteps = FollowSpaceDrag(
        spaceMoved, spaceTextBefore, mainHandler, spaceDragging, undoLastInsertOnLongPress, shiftSyncSuppressed,
        settings, keyActions, spaceTarget,
    )
    val emojiPick = PickEmoji(
        history, allEmoji, keyActions, settings, undoLastInsertOnLongPress, mainHandler, recentEmoji, spaceTarget,
        spaceDragging, spaceTextBefore, heldKeys, shiftSyncSuppressed, heldKeys, spaceAnchorX, recognizer, view,
    )
    // The repeat step is rebuilt only when settings change.
    val repeatStep = remember(settings) {
        BackspaceRepeatRunnable(keyActions, mainHandler, settings, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift)
    }
    // The SideEffect stores the step after each successful composition. Until the first one the
    // slot is null, and backspacePress falls back to a single delete.
    SideEffect { backspaceRepeatRunnable.value = repeatStep }

    // Space always counts as conflicting with a long press, since holding it starts the cursor
    // drag. It commits on touch-down with an undo only at speeds that respond on press.
    val spaceMode = KeyboardPrefs.keyCommitMode(
        settings.responseSpeed,
        conflictsWithLongPress = true,
        undoableOnLongPress = KeyboardPrefs.respondsOnPress(settings.responseSpeed),
    )
    val commitSpace = { keyActions.commitText(" ") }
    // On space down, the key is marked held, the drag is reset and anchored at the touch the root
    // already recorded, and the text before the cursor is kept for the left clamp. A hold is
    // posted that starts a drag after the system long-press timeout. At speeds that do not wait
    // for the tap, the space is typed now, and a drag later takes it back.
    val spaceDown = {
        heldKeys.value = heldKeys.value + SPACE_KEY
        spaceDragging.value = false
        spaceAnchorX.value = lastMotion.value?.x
        spaceAnchorY.value = lastMotion.value?.y
        spaceTarget.value = 0f
        spaceMoved.value = null
        spaceTextBefore.value = keyActions.textBeforeCursor(CURSOR_SCAN_CHARS)
        val hold = StartSpaceDrag(
            spaceDragging, spaceHold, spaceAnchorX, settings, view, keyActions, undoLastInsertOnLongPress,
            spaceTarget, heldKeys, mainHandler, lastMotion, anyState(spaceMoved),
        )
        spaceHold.value = hold
        mainHandler.postDelayed(hold, ViewConfiguration.getLongPressTimeout().toLong())
        if (spaceMode != KeyCommitMode.ON_TAP) pressSpace(commitSpace)
    }
    // Removes the hold timer and the held mark; the drag flag is left for the caller to handle.
    val stopSpaceHold = {
        (spaceHold.value as Runnable?)?.let(mainHandler::removeCallbacks)
        spaceHold.value = null
        heldKeys.value = heldKeys.value - SPACE_KEY
    }
    // Acts only while space is marked held. The first up clears the mark, so a second up for the
    // same press does nothing. Without a drag, a space is typed on up only in ON_TAP mode, because
    // it was not typed on down.
    val spaceUp = {
        if (SPACE_KEY in heldKeys.value) {
            stopSpaceHold()
            if (spaceDragging.value) {
                // A drag types no space: one committed on touch-down is taken back.
                consumeSpaceUndo()
                spaceDragging.value = false
                sync()
            } else if (spaceMode == KeyCommitMode.ON_TAP) {
                pressSpace(commitSpace)
            }
        }
    }
    val spaceCancel = {
        // A drag that leaves the key goes on until the finger lifts.
        if (!spaceDragging.value) stopSpaceHold()
    }
    // Each move recomputes the target from the finger, which may start the drag. Once dragging,
    // the cursor follows across by characters and up or down by whole key heights.
    val spaceMove = {
        if (SPACE_KEY in heldKeys.value) {
            spaceTarget.value = spaceChars()
            if (spaceDragging.value) {
                consumeSpaceUndo()
                spaceSteps()
                val y = lastMotion.value?.y
                val y0 = spaceAnchorY.value
                if (y != null && y0 != null) {
                    // toInt truncates toward zero. With keyHeightPx at 150, a 320px drop gives 2
                    // lines and the anchor moves down 300px, so the remaining 20px count toward
                    // the next line; a 160px rise gives -1.
                    val lines = ((y - y0) / keyHeightPx).toInt()
                    if (lines != 0) {
                        keyActions.moveCursorByHardLines(lines)
                        spaceAnchorY.value = y0 + lines * keyHeightPx
                    }
                }
            }
        }
    }
    // Switching pages first hands a pending letter to commitPending, so it lands before anything
    // typed on the new page. It then closes any choices and resyncs shift, which leaves shift
    // alone on the numeric page.
    val showPage = { target: Any? ->
        deferredAction.value?.let(commitPending)
        disarmOnPageChange()
        popupChoices.value = null
        page.value = target as KeyboardPage
        sync()
    }
    // Order matters here. The pending-letter slot and the undo flag are dealt with before
    // alternative runs, because a lone alternative is committed at once and would otherwise land
    // around the key's own letter.
    val longPress = { keyAndHint: Any? ->
        val (key, hint) = keyAndHint as Pair<String, String>
        cancelPending()
        consumeLetterUndo()
        alternative(key, hint)
        sync()
    }
    // A picked choice is typed at once, and uses up a one-letter shift as a letter does.
    val pickAccent = {
        fireImmediate {
            // pick reads popupIndex, which the choice's onTap set just before. A ONCE shift is
            // then used up and the manual-shift mark cleared, as after a letter.
            pick()
            if (shift.value == ShiftMode.ONCE) shift.value = ShiftMode.OFF
            shiftSyncSuppressed.value = false
        }
    }
    val onXd = {
        disarmForXd()
        fireXd { keyActions.commitXd() }
    }
    // A pending letter is handed on before leaving, so it reaches the field before the settings
    // screen opens.
    val openSettings = {
        deferredAction.value?.let(commitPendingBeforeLeaving)
        onOpenSettings()
    }

    // Each show for a field (the service's lifecycle resuming) opens that field's page, even the same one.
    val shows = remember { mutableStateOf(0) }
    // ON_RESUME bumps the counter, which restarts the effect below even when preferredPage is
    // unchanged.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { shows.value++ }
    // The effect is keyed on preferredPage and the show counter, so each new field and each show
    // resets the page and resyncs shift from that field's text.
    LaunchedEffect(preferredPage, shows.value) {
        dropPendingForNewField()
        page.value = preferredPage
        sync()
    }
    // Both disposable effects are keyed on Unit, so each is set up once and its cleanup runs only
    // when the keyboard leaves the composition.
    DisposableEffect(Unit) {
        RepeatAndDeferredCleanup(mainHandler, backspaceDelayRunnable, backspaceRepeatRunnable, deferredRunnable, deferredAction)
    }
    DisposableEffect(
        Unit,
        TouchCleanupEffect(
            settings, keyActions, spaceDragging, spaceAnchorX, lastMotion, mainHandler, spaceHold,
            undoLastInsertOnLongPress, voicePartial, recognizer, shiftSyncSuppressed, heldKeys,
        ),
    )

    // choices is read once per composition. PageContent, which disables letters while it is
    // non-null, and the choice row below both use it.
    val choices = popupChoices.value as List<String>?
    Box(
        Modifier
            .fillMaxWidth()
            .background(palette.background)
            .drawBehind {
                // A 1dp line across the top edge, at y = 0, in the chosen top-border colour, drawn
                // behind the keys.
                drawLine(KeyboardThemes.topBorderColor(settings.topBorderColor), Offset.Zero, Offset(size.width, 0f), 1.dp.toPx())
            }
            .pointerInput(Unit) {
                // The latest touch on the keyboard is kept, in its coordinates, for the keys that follow a finger.
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass reaches this parent before any key, so lastMotion
                        // already holds the new position when a key's handler reads it for the
                        // same event.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // Only the first pointer is recorded, so other fingers do not move the
                        // anchors or the drag.
                        val change = event.changes.firstOrNull() ?: continue
                        val action = when (event.type) {
                            PointerEventType.Press -> MotionEvent.ACTION_DOWN
                            PointerEventType.Release -> MotionEvent.ACTION_UP
                            else -> MotionEvent.ACTION_MOVE
                        }
                        lastMotion.value?.recycle()
                        // Down time and event time are both the change's uptime, and the
                        // coordinates are in this root box's space; popupAnchorX and the space
                        // anchors are read from them.
                        lastMotion.value = MotionEvent.obtain(
                            change.uptimeMillis, change.uptimeMillis, action, change.position.x, change.position.y, 0,
                        )
                    }
                }
            }
            .padding(horizontal = 3.dp, vertical = 6.dp),
    ) {
        // The emoji drawer replaces the whole page; pageContent draws nothing for EMOJI.
        if (page.value == KeyboardPage.EMOJI) {
            EmojiDrawerPage(
                packs = packs,
                recent = recentEmoji.value as List<EmojiEntry>,
                keyHeight = keyHeight.dp,
                palette = palette,
                settings = settings,
                onPick = emojiPick,
                onBackToLetters = { showPage(KeyboardPage.LETTERS) },
                onBackspaceDown = backspaceDown,
                onBackspaceUp = backspaceUp,
            )
        } else {
            // choiceCount is the open popup's size, or 0 when none is open; the letter page builds
            // its keys disabled while it is above 0.
            PageContent(
                page.value, keyHeight, palette, settings,
                labelShift.value != ShiftMode.OFF, labelShift.value == ShiftMode.LOCKED,
                updateAvailable && settings.showUpdateIndicator,
                { shiftKey() }, onXd, backspaceDown, backspaceUp, { pressEnter { keyActions.performEditorActionOrNewline() } },
                openSettings, spaceDown, spaceUp, spaceCancel, { ch -> letter(ch as String) }, spaceMove,
                { s -> pressKey { symbol(s as String) } }, { d -> pressNumber { number(d as String) } },
                { popupChoices.value = null }, longPress, showPage,
                choices?.size ?: 0, 0, 0, 0,
            ).invoke(currentComposer, 0)
        }
        if (choices != null) BoxWithConstraints(Modifier.matchParentSize()) {
            // The row stays inside the keyboard; its cells narrow when key-wide ones don't fit.
            val widthPx = constraints.maxWidth.toFloat()
            // Cells are at most one key height wide and shrink to share the width: 8 choices on a
            // 1000px keyboard with 150px keys get 125px each.
            val cellPx = minOf(keyHeightPx, widthPx / choices.size)
            val cellDp = with(LocalDensity.current) { cellPx.toDp() }
            val anchor = popupAnchorX.value ?: 0f
            // The row is centred on the finger and clamped to the keyboard. cellPx never exceeds
            // widthPx / size, so the upper bound is never below 0 and coerceIn always gets a valid
            // range. With 3 cells of 150px and the finger at x 100, the start 100 - 225 = -125 is
            // clamped to 0.
            Row(
                Modifier
                    .offset { IntOffset((anchor - choices.size * cellPx / 2).coerceIn(0f, widthPx - choices.size * cellPx).roundToInt(), 0) }
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.functionalKey),
            ) {
                // Each choice's tap stores its index before calling pickAccent, which reads that
                // index through pick.
                choices.forEachIndexed { index, choice ->
                    KeyButton(
                        Modifier.width(cellDp), keyHeight, palette, settings,
                        label = choice,
                        handlers = KeyHandlers(onTap = { popupIndex.value = index; pickAccent() }),
                    )
                }
            }
        }
    }
}

/** The page below the top border, re-entered with the composer it is handed. */
internal fun pageContent(
    page: KeyboardPage,
    scale: Float,
    palette: KeyboardPalette,
    settings: KeyboardSettings,
    shifted: Boolean,
    capsLock: Boolean,
    showUpdateDot: Boolean,
    onShift: Function0<Unit>,
    onXd: Function0<Unit>,
    onBackspaceDown: Function0<Unit>,
    onBackspaceUp: Function0<Unit>,
    onEnter: Function0<Unit>,
    onOpenSettings: Function0<Unit>,
    onSpaceDown: Function0<Unit>,
    onSpaceUp: Function0<Unit>,
    onSpaceCancel: Function0<Unit>,
    onLetter: Function1<Any?, Unit>,
    onSpaceMove: Function0<Unit>,
    onSymbol: Function1<Any?, Unit>,
    onNumber: Function1<Any?, Unit>,
    onDismissChoices: Function0<Unit>,
    onLongPress: Function1<Any?, Unit>,
    onShowPage: Function1<Any?, Unit>,
    choiceCount: Int,
    count1: Int,
    count2: Int,
    count3: Int,
    composer: Composer,
    flags: Int,
) {
    // shiftMode is rebuilt from two flags: caps lock wins, and otherwise shifted gives ONCE.
    val content: @Composable () -> Unit = {
        val shiftMode = if (capsLock) ShiftMode.LOCKED else if (shifted) ShiftMode.ONCE else ShiftMode.OFF
        Box {
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                when (page) {
                    KeyboardPage.LETTERS -> BoxWithConstraints {
                        val longPressKey = { key: Any?, hint: Any? -> onLongPress(key to hint) }
                        val letterKey = { key: Any?, _: Any? -> onLetter(key) }
                        // The split layout is used only when it is chosen and the page is at least
                        // SPLIT_MIN_WIDTH_DP wide. In both layouts the letter keys are enabled
                        // only while no choices are open.
                        val letters = if (settings.splitView && maxWidth >= LetterLayouts.SPLIT_MIN_WIDTH_DP.dp) {
                            SplitLetters(settings.layout, choiceCount == 0, scale, palette, settings, shiftMode, onShift, longPressKey, onXd, onBackspaceDown, onBackspaceUp, letterKey, 0, 0)
                        } else {
                            FullLetters(settings.layout, choiceCount == 0, scale, palette, settings, shiftMode, onShift, longPressKey, onXd, onBackspaceDown, onBackspaceUp, letterKey, 0, 0)
                        }
                        (letters as (Composer, Int) -> Unit).invoke(currentComposer, 0)
                    }
                    KeyboardPage.SYMBOLS, KeyboardPage.SYMBOLS_MORE -> {
                        val more = page == KeyboardPage.SYMBOLS_MORE
                        val rows = if (more) SYMBOL_MORE_ROWS else SYMBOL_ROWS
                        rows.forEachIndexed { ri, row ->
                            Row(Modifier.fillMaxWidth()) {
                                // Row 2 adds a 1.5-weight page toggle and a 1.5-weight backspace
                                // around its 8 keys, 11 weights against 10, so each of its keys is
                                // 1/11 of the width instead of 1/10.
                                if (ri == 2) {
                                    KeyButton(
                                        Modifier.weight(1.5f), scale, palette, settings,
                                        label = if (more) "?123" else "=\\<", fillColor = true,
                                        handlers = KeyHandlers(onTap = { onShowPage(if (more) KeyboardPage.SYMBOLS else KeyboardPage.SYMBOLS_MORE) }),
                                    )
                                }
                                row.forEach { symbol ->
                                    KeyButton(Modifier.weight(1f), scale, palette, settings, label = symbol, handlers = plainKeyHandlers(settings) { onSymbol(symbol) })
                                }
                                if (ri == 2) BackspaceKey(Modifier.weight(1.5f), scale, palette, settings, onBackspaceDown, onBackspaceUp)
                            }
                        }
                    }
                    KeyboardPage.NUMERIC -> {
                        NUMERIC_ROWS.forEachIndexed { ri, row ->
                            Row(Modifier.fillMaxWidth()) {
                                row.forEach { digit ->
                                    KeyButton(Modifier.weight(1f), scale, palette, settings, label = digit, handlers = plainKeyHandlers(settings) { onNumber(digit) })
                                }
                                if (ri == 2) BackspaceKey(Modifier.weight(1f), scale, palette, settings, onBackspaceDown, onBackspaceUp)
                            }
                        }
                        // The numeric page draws its own bottom row of ABC, 0, full stop and
                        // enter, so the shared BottomRow is skipped for it below.
                        Row(Modifier.fillMaxWidth()) {
                            KeyButton(
                                Modifier.weight(1f), scale, palette, settings, label = "ABC", fillColor = true,
                                handlers = KeyHandlers(onTap = { onShowPage(KeyboardPage.LETTERS) }),
                            )
                            KeyButton(Modifier.weight(1f), scale, palette, settings, label = "0", handlers = plainKeyHandlers(settings) { onNumber("0") })
                            KeyButton(Modifier.weight(1f), scale, palette, settings, label = ".", handlers = plainKeyHandlers(settings) { onNumber(".") })
                            EnterKey(Modifier.weight(1f), scale, palette, settings, onEnter)
                        }
                    }
                    // This branch draws nothing, because KeyboardRoot draws the emoji drawer in
                    // place of this content on that page.
                    KeyboardPage.EMOJI -> Unit
                }
                if (page != KeyboardPage.NUMERIC) {
                    BottomRow(page, scale, palette, settings, showUpdateDot, onEnter, onOpenSettings, onSpaceDown, onSpaceUp, onSpaceCancel, onSpaceMove, onSymbol, onShowPage)
                }
            }
            // The overlay is drawn after the page, so it takes touches first. KeyboardRoot draws
            // the choice row after PageContent, so that row stays above the overlay and still
            // receives its taps.
            if (choiceCount > 0) {
                // Long-press choices are open over the page: a touch anywhere else closes them.
                Box(Modifier.matchParentSize().pointerInput(Unit) { detectTapGestures(onPress = { onDismissChoices() }) })
            }
        }
    }
    (content as (Composer, Int) -> Unit).invoke(composer, flags)
}

/** The letter page in full rows, re-entered with the composer it is handed. */
internal fun fullLetters(
    layout: KeyboardLayout,
    enabled: Boolean,
    scale: Float,
    palette: KeyboardPalette,
    settings: KeyboardSettings,
    shiftMode: ShiftMode,
    onToggleShift: Function0<Unit>,
    onLongPress: Function2<Any?, Any?, Unit>,
    onXd: Function0<Unit>,
    onBackspaceDown: Function0<Unit>,
    onBackspaceUp: Function0<Unit>,
    onLetter: Function2<Any?, Any?, Unit>,
    count0: Int,
    count1: Int,
    composer: Composer,
    flags: Int,
) {
    // uppercase is true for ONCE and LOCKED. Each key's handlers are built per character with that
    // case and the enabled flag.
    val content: @Composable () -> Unit = {
        val uppercase = shiftMode != ShiftMode.OFF
        LettersPageContent(
            layout, scale, palette, settings, shiftMode == ShiftMode.LOCKED, uppercase, onToggleShift,
            { ch, hint -> letterKeyHandlers(ch, hint, enabled, uppercase, settings, onLongPress, onLetter) }, onXd, onBackspaceDown, onBackspaceUp,
        )
    }
    (content as (Composer, Int) -> Unit).invoke(composer, flags)
}

/** The letter page in two halves, re-entered with the composer it is handed. */
internal fun splitLetters(
    layout: KeyboardLayout,
    enabled: Boolean,
    scale: Float,
    palette: KeyboardPalette,
    settings: KeyboardSettings,
    shiftMode: ShiftMode,
    onToggleShift: Function0<Unit>,
    onLongPress: Function2<Any?, Any?, Unit>,
    onXd: Function0<Unit>,
    onBackspaceDown: Function0<Unit>,
    onBackspaceUp: Function0<Unit>,
    onLetter: Function2<Any?, Any?, Unit>,
    count0: Int,
    count1: Int,
    composer: Composer,
    flags: Int,
) {
    val content: @Composable () -> Unit = {
        val uppercase = shiftMode != ShiftMode.OFF
        LettersPageSplitContent(
            layout, scale, palette, settings, shiftMode == ShiftMode.LOCKED, uppercase, onToggleShift,
            { ch, hint -> letterKeyHandlers(ch, hint, enabled, uppercase, settings, onLongPress, onLetter) }, onXd, onBackspaceDown, onBackspaceUp,
        )
    }
    (content as (Composer, Int) -> Unit).invoke(composer, flags)
}

/**
 * A letter commits on tap-up, on touch-down, or on touch-down with its long press undoing it, as
 * KeyboardPrefs.keyCommitMode says; a long press offers its digit hint and accents.
 */
private fun letterKeyHandlers(
    ch: String,
    hint: String?,
    enabled: Boolean,
    uppercase: Boolean,
    settings: KeyboardSettings,
    onLongPress: (Any?, Any?) -> Unit,
    onLetter: (Any?, Any?) -> Unit,
): KeyHandlers {
    // A key given no handlers takes no touches at all.
    if (!enabled) return KeyHandlers()
    // A key has alternatives when it shows a digit hint or has accent choices; only then does its
    // long press affect the commit mode.
    val hasAlternatives = hint != null || LetterLayouts.accentChoices.containsKey(ch)
    val mode = KeyboardPrefs.keyCommitMode(
        settings.responseSpeed,
        conflictsWithLongPress = hasAlternatives,
        undoableOnLongPress = KeyboardPrefs.respondsOnPress(settings.responseSpeed),
    )
    val commit = { onLetter(ch, hint) }
    // Exactly one of onTap and onPressDown is set. The long press passes the key in the case it
    // shows, which showAlternatives compares with the lower case to decide the accents' case: a
    // shifted e arrives as E and gets upper-case accents.
    return KeyHandlers(
        onTap = commit.takeIf { mode == KeyCommitMode.ON_TAP },
        onPressDown = commit.takeIf { mode != KeyCommitMode.ON_TAP },
        onLongPress = if (hasAlternatives) ({ onLongPress(if (uppercase) ch.uppercase() else ch, hint.orEmpty()) }) else null,
    )
}

/** A key with no long press: it commits on touch-down when the response speed says so. */
private fun plainKeyHandlers(settings: KeyboardSettings, action: () -> Unit): KeyHandlers =
    if (KeyboardPrefs.keyCommitMode(settings.responseSpeed, false, false) == KeyCommitMode.ON_TAP) {
        // A key without alternatives asks keyCommitMode with no conflict and no undo, so it waits
        // for the tap only when the speed itself says so.
        KeyHandlers(onTap = action)
    } else {
        KeyHandlers(onPressDown = action)
    }

@Composable
private fun LettersPageContent(
    layout: KeyboardLayout,
    keyHeight: Float,
    palette: KeyboardPalette,
    settings: KeyboardSettings,
    capsLock: Boolean,
    uppercase: Boolean,
    onToggleShift: () -> Unit,
    onChar: (String, String?) -> KeyHandlers,
    onXd: () -> Unit,
    onBackspaceDown: () -> Unit,
    onBackspaceUp: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        LetterLayouts.rows(layout, settings.xdKey).forEachIndexed { ri, row ->
            Row(Modifier.fillMaxWidth()) {
                // A shorter row is centred with half-key gaps on both sides.
                val gap = (10 - row.size - if (ri == 2) 3 else 0) / 2f
                if (gap > 0f) Spacer(Modifier.weight(gap))
                if (ri == 2) {
                    KeyButton(
                        Modifier.weight(1.5f), keyHeight, palette, settings,
                        icon = if (capsLock) Icons.Rounded.KeyboardCapslock else Icons.Rounded.ArrowUpward,
                        contentDescription = if (capsLock) "Caps lock" else "Shift",
                        fillColor = true, active = uppercase,
                        handlers = KeyHandlers(onTap = onToggleShift),
                    )
                }
                row.forEachIndexed { ci, ch ->
                    if (ch == LetterLayouts.XD_KEY) {
                        // The xD key has only a long press, so a tap on it types nothing.
                        KeyButton(
                            Modifier.weight(1f), keyHeight, palette, settings,
                            label = "xD", contentDescription = "xD. Long-press to insert",
                            handlers = KeyHandlers(onLongPress = onXd),
                        )
                    } else {
                        // Digit hints go only on the top row, by column; getOrNull gives no hint
                        // to a column past the end of the hint list.
                        val hint = if (ri == 0 && settings.showDigitHints) LetterLayouts.digitHints.getOrNull(ci) else null
                        KeyButton(
                            Modifier.weight(1f), keyHeight, palette, settings,
                            label = if (uppercase) ch.uppercase() else ch, hint = hint,
                            handlers = onChar(ch, hint),
                        )
                    }
                }
                if (ri == 2) BackspaceKey(Modifier.weight(1.5f), keyHeight, palette, settings, onBackspaceDown, onBackspaceUp)
                if (gap > 0f) Spacer(Modifier.weight(gap))
            }
        }
    }
}

@Composable
private fun BackspaceKey(
    modifier: Modifier,
    keyHeight: Float,
    palette: KeyboardPalette,
    settings: KeyboardSettings,
    onDown: () -> Unit,
    onUp: () -> Unit,
) {
    // onCancel is the same as onUp, so a cancelled gesture stops the repeat just as a lift does.
    KeyButton(
        modifier, keyHeight, palette, settings,
        icon = Icons.AutoMirrored.Outlined.Backspace, contentDescription = "Backspace", fillColor = true,
        handlers = KeyHandlers(onPressDown = onDown, onPressUp = onUp, onCancel = onUp),
    )
}

@Composable
private fun EnterKey(modifier: Modifier, keyHeight: Float, palette: KeyboardPalette, settings: KeyboardSettings, onEnter: () -> Unit) {
    // primary gives enter the palette's primary colours; it commits through plainKeyHandlers like
    // any key without a long press.
    KeyButton(
        modifier, keyHeight, palette, settings,
        icon = Icons.AutoMirrored.Rounded.KeyboardReturn, contentDescription = "Enter", primary = true,
        handlers = plainKeyHandlers(settings, onEnter),
    )
}

/** Page switch, emoji, settings (with the update dot), space, full stop and enter. */
@Composable
private fun BottomRow(
    page: KeyboardPage,
    keyHeight: Float,
    palette: KeyboardPalette,
    settings: KeyboardSettings,
    showUpdateDot: Boolean,
    onEnter: () -> Unit,
    onOpenSettings: () -> Unit,
    onSpaceDown: () -> Unit,
    onSpaceUp: () -> Unit,
    onSpaceCancel: () -> Unit,
    onSpaceMove: () -> Unit,
    onSymbol: (Any?) -> Unit,
    onShowPage: (Any?) -> Unit,
) {
    // Both pointerInput blocks below are keyed on Unit and never restart, so they read the
    // handlers through these remembered states to reach the lambdas of the latest composition.
    val latestSpaceHandlers = rememberUpdatedState(KeyHandlers(onPressDown = onSpaceDown, onPressUp = onSpaceUp, onCancel = onSpaceCancel))
    val latestMove = rememberUpdatedState(onSpaceMove)
    Row(Modifier.fillMaxWidth()) {
        // On the letter page the left key opens symbols; on the symbol pages it goes back to
        // letters.
        val letters = page == KeyboardPage.LETTERS
        KeyButton(
            Modifier.weight(1.5f), keyHeight, palette, settings,
            label = if (letters) "?123" else "ABC", fillColor = true,
            handlers = KeyHandlers(onTap = { onShowPage(if (letters) KeyboardPage.SYMBOLS else KeyboardPage.LETTERS) }),
        )
        KeyButton(
            Modifier.weight(1f), keyHeight, palette, settings,
            icon = Icons.Rounded.EmojiEmotions, contentDescription = "Emoji", fillColor = true,
            handlers = KeyHandlers(onTap = { onShowPage(KeyboardPage.EMOJI) }),
        )
        Box(Modifier.weight(1f)) {
            KeyButton(
                Modifier.fillMaxWidth(), keyHeight, palette, settings,
                icon = Icons.Rounded.Settings, contentDescription = "Settings", fillColor = true,
                handlers = KeyHandlers(onTap = onOpenSettings),
            )
            // The dot is a small circle over the settings key's top-right corner in the primary
            // key colour, with its own description.
            if (showUpdateDot) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 5.dp, end = 7.dp)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(palette.primaryKey)
                        .semantics { contentDescription = "Update available" },
                )
            }
        }
        // Space gets two detectors on one box. The tap detector hands presses to spaceKeyPress.
        // The second loop watches every event of each gesture, forwards moves, and calls the up
        // handler once no pointer is pressed.
        Box(
            Modifier
                .weight(4f)
                .pointerInput(Unit) { detectTapGestures(onPress = { spaceKeyPress(latestSpaceHandlers, it) }) }
                .pointerInput(Unit) {
                    awaitEachGesture {
                        do {
                            val event = awaitPointerEvent()
                            if (event.type == PointerEventType.Move) latestMove.value()
                        } while (event.changes.any { it.pressed })
                        // The lift ends a drag even when it happens off the key.
                        latestSpaceHandlers.value.onPressUp?.invoke()
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // This KeyButton has empty handlers, so it takes no touches and the box's detectors
            // get them; it only draws the key and carries its description.
            KeyButton(Modifier.fillMaxWidth(), keyHeight, palette, settings, contentDescription = "Space", handlers = KeyHandlers())
            Image(painterResource(R.drawable.ic_space_bird), contentDescription = null, Modifier.size((keyHeight * 0.42f).dp))
        }
        KeyButton(Modifier.weight(1f), keyHeight, palette, settings, label = ".", handlers = plainKeyHandlers(settings) { onSymbol(".") })
        EnterKey(Modifier.weight(1.5f), keyHeight, palette, settings, onEnter)
    }
}

// ---- The key engine: every key's commit runs through these, sharing one deferred slot and undo flag.

private fun performKeyHaptic(view: View, settings: KeyboardSettings) {
    // Nothing plays when haptics are off in the settings.
    if (settings.haptics) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
}

/** Runs [action] now; a letter still waiting for its accent delay commits first, so the text keeps the order of the presses. */
internal fun press(
    deferredAction: MutableState<(() -> Unit)?>,
    deferredRunnable: MutableState<Runnable?>,
    mainHandler: Handler,
    undoLastInsertOnLongPress: MutableState<Boolean>,
    settings: KeyboardSettings,
    view: View,
    keyActions: KeyActionHandler,
    shiftSyncSuppressed: MutableState<Boolean>,
    page: MutableState<KeyboardPage>,
    shift: MutableState<ShiftMode>,
    shiftUiFrameScheduled: MutableState<Boolean>,
    labelShift: MutableState<ShiftMode>,
    action: () -> Unit,
) {
    deferredAction.value?.let { pending ->
        commitDeferred(deferredRunnable, mainHandler, deferredAction, undoLastInsertOnLongPress, settings, view, keyActions, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift, pending)
    }
    fireImmediateWithOptionalUndo(deferredAction, deferredRunnable, mainHandler, undoLastInsertOnLongPress, settings, view, keyActions, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift, action)
}

/**
 * Runs [action] with haptics, then arms the undo when the speed commits on touch-down (a long press
 * that follows takes the commit back), then resyncs auto-capitalize.
 */
internal fun fireImmediateWithOptionalUndo(
    deferredAction: MutableState<(() -> Unit)?>,
    deferredRunnable: MutableState<Runnable?>,
    mainHandler: Handler,
    undoLastInsertOnLongPress: MutableState<Boolean>,
    settings: KeyboardSettings,
    view: View,
    keyActions: KeyActionHandler,
    shiftSyncSuppressed: MutableState<Boolean>,
    page: MutableState<KeyboardPage>,
    shift: MutableState<ShiftMode>,
    shiftUiFrameScheduled: MutableState<Boolean>,
    labelShift: MutableState<ShiftMode>,
    action: () -> Unit,
) {
    // The order is haptic, then the action, then the undo flag, then the resync, so
    // syncAutoCapitalize reads the text the action just committed. At speeds that do not respond
    // on press, the flag is set to false, which also disarms an earlier key's undo.
    performKeyHaptic(view, settings)
    action()
    undoLastInsertOnLongPress.value = KeyboardPrefs.respondsOnPress(settings.responseSpeed)
    syncAutoCapitalize(settings, keyActions, shiftSyncSuppressed, page, shift, mainHandler, shiftUiFrameScheduled, labelShift)
}

/** Holds [action] back for KeyboardPrefs.accentDeferMs, in the one deferred slot; a pending one commits first. */
internal fun scheduleDeferred(
    settings: KeyboardSettings,
    mainHandler: Handler,
    deferredAction: MutableState<(() -> Unit)?>,
    deferredRunnable: MutableState<Runnable?>,
    undoLastInsertOnLongPress: MutableState<Boolean>,
    view: View,
    keyActions: KeyActionHandler,
    shiftSyncSuppressed: MutableState<Boolean>,
    page: MutableState<KeyboardPage>,
    shift: MutableState<ShiftMode>,
    shiftUiFrameScheduled: MutableState<Boolean>,
    labelShift: MutableState<ShiftMode>,
    action: () -> Unit,
) {
    // When two accented letters are typed quickly, the second press commits the first at once and
    // then takes the slot itself.
    deferredAction.value?.let { pending ->
        commitDeferred(deferredRunnable, mainHandler, deferredAction, undoLastInsertOnLongPress, settings, view, keyActions, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift, pending)
    }
    // When the delay passes, the runnable commits through commitDeferred, which empties the slot
    // before the action runs.
    val runnable = Runnable {
        commitDeferred(deferredRunnable, mainHandler, deferredAction, undoLastInsertOnLongPress, settings, view, keyActions, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift, action)
    }
    // The slot holds both halves, so toggleShift and backspacePress can run the runnable early,
    // while showPage and openSettings hand the waiting action on.
    deferredAction.value = action
    deferredRunnable.value = runnable
    mainHandler.postDelayed(runnable, KeyboardPrefs.accentDeferMs(settings.responseSpeed))
}

/** Empties the deferred slot and runs [action] now. */
internal fun commitDeferred(
    deferredRunnable: MutableState<Runnable?>,
    mainHandler: Handler,
    deferredAction: MutableState<(() -> Unit)?>,
    undoLastInsertOnLongPress: MutableState<Boolean>,
    settings: KeyboardSettings,
    view: View,
    keyActions: KeyActionHandler,
    shiftSyncSuppressed: MutableState<Boolean>,
    page: MutableState<KeyboardPage>,
    shift: MutableState<ShiftMode>,
    shiftUiFrameScheduled: MutableState<Boolean>,
    labelShift: MutableState<ShiftMode>,
    action: () -> Unit,
) {
    // The slot is emptied and the posted runnable removed before the action runs, so a letter
    // committed early is not typed a second time when its delay would have ended.
    cancelDeferredAction(mainHandler, deferredRunnable, deferredAction)
    fireImmediateWithOptionalUndo(deferredAction, deferredRunnable, mainHandler, undoLastInsertOnLongPress, settings, view, keyActions, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift, action)
}

/**
 * Drops a pending letter without typing it: the posted runnable is removed and both halves of the
 * slot are cleared.
 */
internal fun cancelDeferredAction(
    mainHandler: Handler,
    deferredRunnable: MutableState<Runnable?>,
    deferredAction: MutableState<(() -> Unit)?>,
) {
    deferredRunnable.value?.let(mainHandler::removeCallbacks)
    deferredRunnable.value = null
    deferredAction.value = null
}

/** A long press takes back the character that its own touch-down committed. */
internal fun consumeUndoForLongPress(
    keyActions: KeyActionHandler,
    undoLastInsertOnLongPress: MutableState<Boolean>,
    settings: KeyboardSettings,
    shiftSyncSuppressed: MutableState<Boolean>,
    page: MutableState<KeyboardPage>,
    shift: MutableState<ShiftMode>,
    mainHandler: Handler,
    shiftUiFrameScheduled: MutableState<Boolean>,
    labelShift: MutableState<ShiftMode>,
) {
    // At most one character is deleted per arming, because the flag is cleared before the
    // backspace.
    if (!undoLastInsertOnLongPress.value) return
    undoLastInsertOnLongPress.value = false
    keyActions.backspace()
    syncAutoCapitalize(settings, keyActions, shiftSyncSuppressed, page, shift, mainHandler, shiftUiFrameScheduled, labelShift)
}

internal fun disarmUndoForLongPress(undoLastInsertOnLongPress: MutableState<Boolean>) {
    undoLastInsertOnLongPress.value = false
}

/**
 * Sets shift to ONCE or OFF from the text before the cursor when auto-capitalize is on, unless caps
 * lock is on, the user chose shift by hand since the last letter, or the page is numeric. The key
 * labels follow on the next frame.
 */
internal fun syncAutoCapitalize(
    settings: KeyboardSettings,
    keyActions: KeyActionHandler,
    shiftSyncSuppressed: MutableState<Boolean>,
    page: MutableState<KeyboardPage>,
    shift: MutableState<ShiftMode>,
    mainHandler: Handler,
    shiftUiFrameScheduled: MutableState<Boolean>,
    labelShift: MutableState<ShiftMode>,
) {
    // With auto-capitalize on and shift OFF, text before the cursor that
    // KeyboardPrefs.shouldAutoCapitalize accepts sets ONCE. Text it rejects sets OFF, which also
    // drops a ONCE set earlier.
    if (settings.autoCapitalize && !shiftSyncSuppressed.value && shift.value != ShiftMode.LOCKED &&
        page.value != KeyboardPage.NUMERIC
    ) {
        shift.value =
            if (KeyboardPrefs.shouldAutoCapitalize(keyActions.textBeforeCursor())) ShiftMode.ONCE else ShiftMode.OFF
    }
    // The label copy is posted rather than set here, and the flag allows only one post at a time.
    // Three syncs within one message give one post, which copies shift as it stands when the post
    // runs.
    if (!shiftUiFrameScheduled.value) {
        shiftUiFrameScheduled.value = true
        mainHandler.post {
            shiftUiFrameScheduled.value = false
            labelShift.value = shift.value
        }
    }
}

/** Removes the pending backspace start and repeat; the repeat step itself is kept for the next press. */
internal fun stopBackspaceRepeat(
    mainHandler: Handler,
    backspaceDelayRunnable: MutableState<Runnable?>,
    backspaceRepeatRunnable: MutableState<Runnable?>,
) {
    // The delay slot is cleared, but the repeat step stays in its slot, because backspacePress
    // needs it on the next press and only the SideEffect sets it.
    backspaceDelayRunnable.value?.let(mainHandler::removeCallbacks)
    backspaceDelayRunnable.value = null
    backspaceRepeatRunnable.value?.let(mainHandler::removeCallbacks)
}

/**
 * These KeyboardRoot variants take the non-null views made in KeyboardRoot and cast them back to
 * the nullable states the engine uses; they add no other step.
 */
internal fun keyboardRootPress(
    deferredAction: MutableState<() -> Unit>,
    deferredRunnable: MutableState<Runnable>,
    mainHandler: Handler,
    undoLastInsertOnLongPress: MutableState<Boolean>,
    settings: KeyboardSettings,
    view: View,
    keyActions: KeyActionHandler,
    shiftSyncSuppressed: MutableState<Boolean>,
    page: MutableState<KeyboardPage>,
    shift: MutableState<ShiftMode>,
    shiftUiFrameScheduled: MutableState<Boolean>,
    labelShift: MutableState<ShiftMode>,
    action: () -> Unit,
) = press(
    deferredAction as MutableState<(() -> Unit)?>, deferredRunnable as MutableState<Runnable?>, mainHandler,
    undoLastInsertOnLongPress, settings, view, keyActions, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift, action,
)

internal fun keyboardRootScheduleDeferred(
    settings: KeyboardSettings,
    mainHandler: Handler,
    deferredAction: MutableState<() -> Unit>,
    deferredRunnable: MutableState<Runnable>,
    undoLastInsertOnLongPress: MutableState<Boolean>,
    view: View,
    keyActions: KeyActionHandler,
    shiftSyncSuppressed: MutableState<Boolean>,
    page: MutableState<KeyboardPage>,
    shift: MutableState<ShiftMode>,
    shiftUiFrameScheduled: MutableState<Boolean>,
    labelShift: MutableState<ShiftMode>,
    action: () -> Unit,
) = scheduleDeferred(
    settings, mainHandler, deferredAction as MutableState<(() -> Unit)?>, deferredRunnable as MutableState<Runnable?>,
    undoLastInsertOnLongPress, view, keyActions, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift, action,
)

internal fun keyboardRootCommitDeferred(
    deferredRunnable: MutableState<Runnable>,
    mainHandler: Handler,
    deferredAction: MutableState<() -> Unit>,
    undoLastInsertOnLongPress: MutableState<Boolean>,
    settings: KeyboardSettings,
    view: View,
    keyActions: KeyActionHandler,
    shiftSyncSuppressed: MutableState<Boolean>,
    page: MutableState<KeyboardPage>,
    shift: MutableState<ShiftMode>,
    shiftUiFrameScheduled: MutableState<Boolean>,
    labelShift: MutableState<ShiftMode>,
    action: () -> Unit,
) = commitDeferred(
    deferredRunnable as MutableState<Runnable?>, mainHandler, deferredAction as MutableState<(() -> Unit)?>,
    undoLastInsertOnLongPress, settings, view, keyActions, shiftSyncSuppressed, page, shift, shiftUiFrameScheduled, labelShift, action,
)

internal fun keyboardRootCancelDeferredAction(
    mainHandler: Handler,
    deferredRunnable: MutableState<Runnable>,
    deferredAction: MutableState<() -> Unit>,
) = cancelDeferredAction(mainHandler, deferredRunnable as MutableState<Runnable?>, deferredAction as MutableState<(() -> Unit)?>)

// ---- The keys' own steps.

/**
 * A letter key: the letter (upper case while shift is on; ONCE is used up) commits through press,
 * or after the accent delay for a letter with accents.
 */
internal fun commitLetter(
    settings: KeyboardSettings,
    popupChoices: MutableState<*>,
    disarmUndo: Function0<*>,
    view: View,
    keyActions: KeyActionHandler,
    deferredAction: MutableState<*>,
    mainHandler: Handler,
    deferredRunnable: MutableState<*>,
    undoLastInsertOnLongPress: MutableState<*>,
    shiftSyncSuppressed: MutableState<*>,
    page: MutableState<*>,
    shift: MutableState<*>,
    shiftUiFrameScheduled: MutableState<*>,
    labelShift: MutableState<*>,
    text: String,
): Any? {
    val undo = undoLastInsertOnLongPress as MutableState<Boolean>
    val suppressed = shiftSyncSuppressed as MutableState<Boolean>
    val pages = page as MutableState<KeyboardPage>
    val shifts = shift as MutableState<ShiftMode>
    val frame = shiftUiFrameScheduled as MutableState<Boolean>
    val labels = labelShift as MutableState<ShiftMode>
    (popupChoices as MutableState<Any?>).value = null
    // The choices are closed and the disarm callback runs before anything is typed.
    disarmUndo()
    // commit reads shift when it runs, not when the key was pressed, so a delayed letter would
    // take the shift of that moment. toggleShift and backspacePress therefore run a pending letter
    // first.
    val commit = {
        val mode = shifts.value
        keyActions.commitText(if (mode == ShiftMode.OFF) text else text.uppercase())
        if (mode == ShiftMode.ONCE) shifts.value = ShiftMode.OFF
        suppressed.value = false
    }
    // Only a letter with accent choices waits, and only at a speed whose accent delay is above
    // zero. Every other letter goes through keyboardRootPress, which commits any pending letter
    // first.
    if (LetterLayouts.accentChoices.containsKey(text) && KeyboardPrefs.accentDeferMs(settings.responseSpeed) > 0L) {
        KeyboardRootScheduleDeferred(
            settings, mainHandler, deferredAction as MutableState<() -> Unit>, deferredRunnable as MutableState<Runnable>,
            undo, view, keyActions, suppressed, pages, shifts, frame, labels,
        ).invoke(commit)
    } else {
        keyboardRootPress(
            deferredAction as MutableState<() -> Unit>, deferredRunnable as MutableState<Runnable>, mainHandler,
            undo, settings, view, keyActions, suppressed, pages, shifts, frame, labels, commit,
        )
    }
    // The (String) -> Any? shape of the callbacks needs a return value; Unit is all the callers
    // get.
    return Unit
}

/** A symbol: commits it, then back to letters after a return-to-letters symbol when that is on. */
internal fun commitSymbol(
    keyActions: KeyActionHandler,
    settings: KeyboardSettings,
    page: MutableState<*>,
    mainHandler: Handler,
    shiftSyncSuppressed: MutableState<*>,
    shift: MutableState<*>,
    shiftUiFrameScheduled: MutableState<*>,
    labelShift: MutableState<*>,
    undoLastInsertOnLongPress: MutableState<*>,
    text: String,
): Any? {
    keyActions.commitText(text)
    // The switch to letters happens after the symbol is typed, and only for symbols that
    // KeyboardPrefs.returnsToLettersAfter accepts.
    if (settings.returnToLettersAfterSymbol && KeyboardPrefs.returnsToLettersAfter(text)) {
        (page as MutableState<KeyboardPage>).value = KeyboardPage.LETTERS
    }
    return Unit
}

/** A key of the numeric page. */
internal fun commitNumber(
    keyActions: KeyActionHandler,
    settings: KeyboardSettings,
    page: MutableState<*>,
    mainHandler: Handler,
    shiftSyncSuppressed: MutableState<*>,
    shift: MutableState<*>,
    shiftUiFrameScheduled: MutableState<*>,
    labelShift: MutableState<*>,
    undoLastInsertOnLongPress: MutableState<*>,
    text: String,
): Any? {
    keyActions.commitText(text)
    return Unit
}

/** The shift key: off, once, caps lock, off; the choice holds until the next letter. */
internal fun toggleShift(
    settings: KeyboardSettings,
    view: View,
    shift: MutableState<*>,
    labelShift: MutableState<*>,
    mainHandler: Handler,
    shiftSyncSuppressed: MutableState<*>,
    shiftUiFrameScheduled: MutableState<*>,
    deferredRunnable: MutableState<*>,
    keyActions: KeyActionHandler,
    undoLastInsertOnLongPress: MutableState<*>,
): Any? {
    // A letter still waiting for its accent delay takes the case it was typed with.
    (deferredRunnable.value as Runnable?)?.run()
    (undoLastInsertOnLongPress as MutableState<Boolean>).value = false
    val shifts = shift as MutableState<ShiftMode>
    // The cycle is OFF → ONCE → LOCKED → OFF, one step per tap.
    val next = when (shifts.value) {
        ShiftMode.OFF -> ShiftMode.ONCE
        ShiftMode.ONCE -> ShiftMode.LOCKED
        ShiftMode.LOCKED -> ShiftMode.OFF
    }
    // The label is set at once, not on the next message as in syncAutoCapitalize. The suppression
    // stops auto-capitalize from overriding the choice until the next letter clears it.
    shifts.value = next
    (labelShift as MutableState<ShiftMode>).value = next
    (shiftSyncSuppressed as MutableState<Boolean>).value = true
    performKeyHaptic(view, settings)
    return Unit
}

/** Backspace down: deletes one character at once, then repeats after a delay while held. */
internal fun backspacePress(
    backspaceDelayRunnable: MutableState<Any?>,
    backspaceRepeatRunnable: MutableState<Any?>,
    mainHandler: Handler,
    deferredRunnable: MutableState<Any?>,
    undoLastInsertOnLongPress: MutableState<Any?>,
    popupChoices: MutableState<Any?>,
    settings: KeyboardSettings,
    keyActions: KeyActionHandler,
    heldKeys: MutableState<Any?>,
) {
    // A letter still waiting for its accent delay is typed before it is deleted.
    (deferredRunnable.value as Runnable?)?.run()
    // Backspace disarms the long-press undo, closes any choices and marks itself held.
    undoLastInsertOnLongPress.value = false
    popupChoices.value = null
    heldKeys.value = (heldKeys.value as Set<Any>) + BACKSPACE_KEY
    val delay = backspaceDelayRunnable as MutableState<Runnable?>
    val repeat = backspaceRepeatRunnable as MutableState<Runnable?>
    // Any repeat left from an earlier press is removed first, so two presses never run two repeat
    // chains.
    stopBackspaceRepeat(mainHandler, delay, repeat)
    // With no repeat step yet, the press deletes one character and nothing repeats.
    val step = repeat.value ?: return keyActions.backspace()
    // The first step runs now; the repeat it posts waits for the longer start delay instead.
    step.run()
    mainHandler.removeCallbacks(step)
    // After 400 ms the start runnable clears its own slot, so a later release finds nothing there
    // to remove, and then it runs the step.
    val start = Runnable {
        delay.value = null
        step.run()
    }
    delay.value = start
    mainHandler.postDelayed(start, BACKSPACE_REPEAT_DELAY_MS)
}

/** Backspace up or cancel: the repeat stops. */
internal fun backspaceRelease(
    backspaceDelayRunnable: MutableState<Any?>,
    backspaceRepeatRunnable: MutableState<Any?>,
    mainHandler: Handler,
    deferredRunnable: MutableState<Any?>,
    undoLastInsertOnLongPress: MutableState<Any?>,
    popupChoices: MutableState<Any?>,
    settings: KeyboardSettings,
    keyActions: KeyActionHandler,
    heldKeys: MutableState<Any?>,
) {
    // Only the timers are removed; nothing is deleted on release.
    heldKeys.value = (heldKeys.value as Set<Any>) - BACKSPACE_KEY
    stopBackspaceRepeat(mainHandler, backspaceDelayRunnable as MutableState<Runnable?>, backspaceRepeatRunnable as MutableState<Runnable?>)
}

/**
 * A long press with alternatives: a lone alternative (a digit hint) is typed at once; several (the
 * digit and the accents, in the key's case) open as choices by the finger.
 */
internal fun showAlternatives(
    settings: KeyboardSettings,
    popupChoices: MutableState<Any?>,
    actionHandler: KeyActionHandler,
    handler: Handler,
    state1: MutableState<Boolean>,
    heldKeys: MutableState<Set<Any>>,
    state3: MutableState<Boolean>,
    state4: MutableState<Boolean>,
    state5: MutableState<Float>,
    view: View,
    state6: MutableState<Boolean>,
    popupAnchorX: MutableState<Float?>,
    lastMotion: MutableState<MotionEvent?>,
    key: String,
    hint: String,
) {
    // For key E with hint 3 and two accents listed for e, the choices are 3 followed by the two
    // accents in upper case. An empty hint adds nothing, and with no hint and no accents the
    // method returns before the haptic.
    val lower = key.lowercase()
    val accents = LetterLayouts.accentChoices[lower].orEmpty().map { if (key == lower) it else it.uppercase() }
    val choices = listOfNotNull(hint.ifEmpty { null }) + accents
    when (choices.size) {
        0 -> return
        // A lone alternative is typed directly, with no popup.
        1 -> actionHandler.commitText(choices.single())
        else -> {
            popupChoices.value = choices
            // The choices are centred on the x of the last recorded touch; if none is recorded,
            // KeyboardRoot treats the anchor as 0.
            popupAnchorX.value = lastMotion.value?.x
        }
    }
    performKeyHaptic(view, settings)
}

/** Picks the long-press choice at the chosen index and closes the choices. */
internal fun pickChoice(
    actionHandler: KeyActionHandler,
    state0: MutableState<Boolean>,
    state1: MutableState<Float>,
    handler: Handler,
    state2: MutableState<Boolean>,
    settings: KeyboardSettings,
    view: View,
    state3: MutableState<Boolean>,
    state4: MutableState<Boolean>,
    state5: MutableState<Float>,
    popupChoices: MutableState<Any?>,
    popupIndex: MutableState<Int>,
) {
    // A closed popup or an index past the list leaves the text unchanged.
    val choice = (popupChoices.value as List<String>?)?.getOrNull(popupIndex.value) ?: return
    popupChoices.value = null
    actionHandler.commitText(choice)
}

/**
 * How far, in characters, the finger has moved along the space bar since the anchor. Past one
 * character the drag starts (the hold timer is dropped); left of the text's start is as far as it goes.
 */
internal fun spaceDragDistance(
    settings: KeyboardSettings,
    view: View,
    lastMotion: MutableState<Any?>,
    spaceHold: MutableState<Any?>,
    spaceAnchorX: MutableState<Float?>,
    handler: Handler,
    spaceDragging: MutableState<Boolean>,
    spaceTextBefore: MutableState<CharSequence?>,
): Float {
    // The distance is 0 until there is both a recorded touch and an anchor.
    val event = lastMotion.value as MotionEvent? ?: return 0f
    val anchor = spaceAnchorX.value ?: return 0f
    val stepPx = SPACE_STEP_DP * view.resources.displayMetrics.density * KeyboardPrefs.keyHeightScale(settings.size)
    // At density 3 and scale 1 a step is 27px, so a finger 60px left of the anchor asks for -2.2
    // characters. Below one step either way, the result is 0 and the drag does not start.
    val chars = (event.x - anchor) / stepPx
    if (!spaceDragging.value) {
        if (abs(chars) < 1f) return 0f
        // Starting the drag here also cancels the hold timer, so startSpaceDrag never re-anchors a
        // drag that movement already began.
        spaceDragging.value = true
        (spaceHold.value as Runnable?)?.let(handler::removeCallbacks)
        spaceHold.value = null
    }
    val before = spaceTextBefore.value?.length ?: return chars
    // The clamp stops at the start of the text: with 1 character before the cursor, -2.2 becomes
    // -1. Without stored text the value is not clamped.
    return chars.coerceAtLeast(-before.toFloat())
}

/** Moves the cursor by the whole characters between the drag's target and what it has moved so far. */
internal fun followSpaceDrag(
    spaceMoved: MutableState<Float?>,
    spaceTextBefore: MutableState<CharSequence?>,
    handler: Handler,
    spaceDragging: MutableState<Boolean>,
    undoLastInsertOnLongPress: MutableState<Boolean>,
    state4: MutableState<Boolean>,
    settings: KeyboardSettings,
    actionHandler: KeyActionHandler,
    spaceTarget: MutableState<Float>,
): Float {
    if (!spaceDragging.value) return 0f
    val done = spaceMoved.value ?: 0f
    // Only whole characters are moved, and the remainder waits. A target of 3.7 with 1 already
    // moved gives 2 steps, and moved becomes 3; a later target of 3.9 then gives 0.
    val steps = (spaceTarget.value - done).toInt()
    if (steps != 0) {
        actionHandler.moveCursorBy(steps)
        spaceMoved.value = done + steps
        // The last character typed is no longer at the cursor.
        undoLastInsertOnLongPress.value = false
    }
    return steps.toFloat()
}

/** Space held past the long-press timeout: the cursor drag starts where the finger is. */
internal fun startSpaceDrag(
    spaceDragging: MutableState<Boolean>,
    spaceHold: MutableState<Any?>,
    spaceAnchorX: MutableState<Float?>,
    settings: KeyboardSettings,
    view: View,
    actionHandler: KeyActionHandler,
    state3: MutableState<Boolean>,
    spaceTarget: MutableState<Float>,
    heldKeys: MutableState<Set<Any>>,
    handler: Handler,
    lastMotion: MutableState<MotionEvent?>,
    spaceMoved: MutableState<Any?>,
) {
    spaceHold.value = null
    // The hold starts a drag only if space is still down and movement has not already started one.
    if (SPACE_KEY !in heldKeys.value || spaceDragging.value) return
    spaceDragging.value = true
    // The drag is re-anchored at the finger's current x with target and moved at zero, so the
    // position at the hold becomes the origin.
    lastMotion.value?.let { spaceAnchorX.value = it.x }
    spaceTarget.value = 0f
    spaceMoved.value = 0f
    performKeyHaptic(view, settings)
}

/** Leaving the composition: the space hold, the kept touch and the held keys are let go. */
internal fun touchCleanupEffect(
    settings: KeyboardSettings,
    actionHandler: KeyActionHandler,
    spaceDragging: MutableState<Boolean>,
    spaceAnchorX: MutableState<Float?>,
    lastMotion: MutableState<MotionEvent?>,
    handler: Handler,
    spaceHold: MutableState<Any?>,
    state4: MutableState<Boolean>,
    voicePartial: MutableState<String?>,
    recognizer: MutableState<SpeechRecognizer?>,
    state7: MutableState<Boolean>,
    heldKeys: MutableState<Set<Any>>,
    scope: DisposableEffectScope,
): DisposableEffectResult = scope.onDispose {
    (spaceHold.value as Runnable?)?.let(handler::removeCallbacks)
    spaceHold.value = null
    spaceDragging.value = false
    spaceAnchorX.value = null
    // The kept MotionEvent is recycled before the reference is dropped, as the root's pointer loop
    // does on each replacement.
    lastMotion.value?.recycle()
    lastMotion.value = null
    // heldKeys is emptied, so a space or backspace press cut off by leaving no longer counts as
    // held.
    heldKeys.value = emptySet()
    recognizer.value?.destroy()
    recognizer.value = null
    voicePartial.value = null
}

/** An emoji from the drawer: commits it, records it, and refreshes the recents. */
internal fun pickEmoji(
    history: EmojiHistory,
    list: List<EmojiEntry>,
    actionHandler: KeyActionHandler,
    settings: KeyboardSettings,
    undoLastInsertOnLongPress: MutableState<Boolean>,
    handler: Handler,
    recentEmoji: MutableState<Any?>,
    state2: MutableState<Float>,
    state3: MutableState<Boolean>,
    state4: MutableState<CharSequence?>,
    state5: MutableState<Set<Any>>,
    state6: MutableState<Boolean>,
    state7: MutableState<Set<Any>>,
    state8: MutableState<Float?>,
    state9: MutableState<SpeechRecognizer?>,
    view: View,
    entry: EmojiEntry,
) {
    // An entry without a unicode glyph is ignored.
    val glyph = entry.unicode ?: return
    actionHandler.commitText(glyph)
    // The undo is disarmed, so no long press after this can take the emoji back.
    undoLastInsertOnLongPress.value = false
    history.record(entry)
    // Every catalog entry in one list is enough for the history to find its keys.
    recentEmoji.value = history.load(listOf(EmojiPack("", "", list)))
    performKeyHaptic(view, settings)
}
