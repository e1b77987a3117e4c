/*
 * Outcome of resolveXdAction: type "xD" and send, or insert the given text.
 */
package one.aml.securekeyboard.input

sealed class XdAction {
    data object Send : XdAction()
    data class Insert(val text: String) : XdAction()
}
