package one.aml.securekeyboard.ui

/** Optional callbacks for a key's touch events. */
internal data class KeyHandlers(
    val onTap: (() -> Unit)?,
    val onPressDown: (() -> Unit)?,
    val onPressUp: (() -> Unit)?,
    val onCancel: (() -> Unit)?,
    val onLongPress: (() -> Unit)?,
)
