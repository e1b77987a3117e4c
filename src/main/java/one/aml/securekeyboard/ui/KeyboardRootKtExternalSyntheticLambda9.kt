package one.aml.securekeyboard.ui

import android.os.Handler
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/** Forwards the received text, together with the captured keyboard state, to [keyboardRootLambda9]. */
public class KeyboardRootKtExternalSyntheticLambda9(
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
     * The capture set matches the one in KeyboardRootKtExternalSyntheticLambda67, but the call
     * goes to keyboardRootLambda9. Keep the argument order in step with that function, because the
     * star-typed states would let a swap compile silently.
     */
    override fun invoke(text: String): Any? {
        return keyboardRootLambda9(keyActions, settings, firstState, mainHandler, secondState, thirdState, fourthState, fifthState, sixthState, text)
    }
}
