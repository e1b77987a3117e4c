package one.aml.securekeyboard.ui

import android.os.Handler
import android.view.View
import androidx.compose.runtime.MutableState
import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardSettings

/** Forwards the received text, together with the captured keyboard state, to [keyboardRootLambda7]. */
public class KeyboardRootKtExternalSyntheticLambda7(
    val settings: KeyboardSettings,
    val firstState: MutableState<*>,
    val action: Function0<*>,
    val view: View,
    val keyActions: KeyActionHandler,
    val secondState: MutableState<*>,
    val mainHandler: Handler,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val seventhState: MutableState<*>,
    val eighthState: MutableState<*>,
    val ninthState: MutableState<*>
) : (String) -> Any? {

    /**
     * Fourteen captured values precede the text here, and their order differs from the other
     * lambdas, since action and view sit between the states. Any reordering must match
     * keyboardRootLambda7's parameter list exactly, because star-typed states will not catch a
     * mismatch.
     */
    override fun invoke(text: String): Any? {
        return keyboardRootLambda7(settings, firstState, action, view, keyActions, secondState, mainHandler, thirdState, fourthState, fifthState, sixthState, seventhState, eighthState, ninthState, text)
    }
}
