package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/** Runs [keyboardRootLambda8] with the captured keyboard state. */
public class KeyboardRootKtExternalSyntheticLambda8(
    val settings: KeyboardSettings,
    val view: View,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val mainHandler: Handler,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val keyActions: KeyActionHandler,
    val sixthState: MutableState<*>
) : () -> Any? {

    /**
     * This takes no argument, so every input comes from the captured fields. Whatever
     * keyboardRootLambda8 returns is passed through as Any? unchanged, and states captured here
     * are shared with the composition, not snapshotted.
     */
    override fun invoke(): Any? {
        return keyboardRootLambda8(settings, view, firstState, secondState, mainHandler, thirdState, fourthState, fifthState, keyActions, sixthState)
    }
}
