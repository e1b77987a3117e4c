package one.aml.securekeyboard.update

/**
 * UI-facing state of the in-app updater.
 */
sealed class UpdateUiState {

    /** Nothing checked yet (or a check has been reset). */
    data object Idle : UpdateUiState()

    /** A check is in flight. */
    data object Checking : UpdateUiState()

    /** The installed version is the newest release. */
    data class UpToDate(val installedLabel: String) : UpdateUiState()

    /** A newer release exists upstream but hasn't been downloaded yet. */
    data class Available(val remote: RemoteRelease) : UpdateUiState()

    /** The APK is being downloaded. */
    data class Downloading(val remote: RemoteRelease, val progress: Float) : UpdateUiState()

    /** The APK is downloaded and ready to hand to the package installer. */
    data class ReadyToInstall(val remote: RemoteRelease, val apkPath: String) : UpdateUiState()

    /** Something failed; [message] describes the failure. */
    data class Error(val message: String) : UpdateUiState()
}
