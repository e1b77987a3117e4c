package one.aml.securekeyboard.ui

/** Optional callbacks for a key's touch events. */
internal data class KeyHandlers(
    val onTap: (() -> Unit)? = null,
    val onPressDown: (() -> Unit)? = null,
    val onPressUp: (() -> Unit)? = null,
    val onCancel: (() -> Unit)? = null,
    val onLongPress: (() -> Unit)? = null,
)
