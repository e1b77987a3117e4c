package one.aml.securekeyboard.ui

import android.os.Handler
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/** Forwards the received text, together with the captured keyboard state, to [keyboardRootLambda67]. */
public class KeyboardRootKtExternalSyntheticLambda67(
    val keyActions: KeyActionHandler,
    val settings: KeyboardSettings,
    val firstState: MutableState<*>,
    val mainHandler: Handler,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>
) : (String) -> Any? {

    /**
     * The constructor fields are passed to keyboardRootLambda67 in a fixed positional order, with
     * the received text last. The states are typed only as MutableState of star, so swapping two
     * fields still compiles but hands the wrong state to the callee.
     */
    override fun invoke(text: String): Any? {
        return keyboardRootLambda67(keyActions, settings, firstState, mainHandler, secondState, thirdState, fourthState, fifthState, sixthState, text)
    }
}
