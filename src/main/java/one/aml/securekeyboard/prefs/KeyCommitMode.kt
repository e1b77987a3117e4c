package one.aml.securekeyboard.prefs

/** When a key commits its character: on tap-up or on touch-down. */
enum class KeyCommitMode {
    /** Commits on tap-up. */
    ON_TAP,

    /** Commits on touch-down. */
    ON_PRESS,

    /** Commits on touch-down; a long-press undoes the commit. */
    ON_PRESS_UNDO_LONG_PRESS,
}
