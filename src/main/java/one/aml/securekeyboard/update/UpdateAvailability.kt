package one.aml.securekeyboard.update

import android.content.Context
import android.content.SharedPreferences
import one.aml.securekeyboard.BuildConfig

/** Persists whether a newer release is available and when we last checked. */
class UpdateAvailability(context: Context) {

    /**
     * The application context is used so that holding these preferences never keeps an Activity
     * alive.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isAvailable(): Boolean {
        val remote = prefs.getInt(KEY_REMOTE_BUILD, 0)
        // A stored build at or below VERSION_CODE reports no update even when the flag is set, so a
        // leftover flag drops out once the app reaches that build.
        if (remote <= BuildConfig.VERSION_CODE) return false
        return prefs.getBoolean(KEY_AVAILABLE, false)
    }

    fun applyCheckResult(state: UpdateUiState) {
        // Only Available and UpToDate count as a finished check and update the timestamp; download
        // states only refresh the remote build.
        when (state) {
            is UpdateUiState.Available -> {
                markAvailable(state.remote.buildNumber)
                stampChecked()
            }
            is UpdateUiState.UpToDate -> {
                clear()
                stampChecked()
            }
            is UpdateUiState.Downloading -> markAvailable(state.remote.buildNumber)
            is UpdateUiState.ReadyToInstall -> markAvailable(state.remote.buildNumber)
            else -> Unit
        }
    }

    /** Whether enough time has passed since the last check (default 6h). */
    fun shouldRecheck(minIntervalMs: Long = DEFAULT_RECHECK_MS): Boolean {
        val last = prefs.getLong(KEY_LAST_CHECK_MS, 0L)
        // A missing or zero timestamp means no check has been recorded yet, so a check is always
        // due.
        if (last <= 0L) return true
        return System.currentTimeMillis() - last >= minIntervalMs
    }

    private fun stampChecked() {
        prefs.edit().putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis()).apply()
    }

    private fun markAvailable(remoteBuild: Int) {
        // A remote build that is equal to or older than VERSION_CODE, e.g. VERSION_CODE itself, is
        // stored with the flag false.
        val isNewer = remoteBuild > BuildConfig.VERSION_CODE
        prefs.edit()
            .putBoolean(KEY_AVAILABLE, isNewer)
            .putInt(KEY_REMOTE_BUILD, remoteBuild)
            .apply()
    }

    private fun clear() {
        prefs.edit()
            .putBoolean(KEY_AVAILABLE, false)
            .putInt(KEY_REMOTE_BUILD, BuildConfig.VERSION_CODE)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "aml_secure_keyboard_update"
        private const val KEY_AVAILABLE = "update_available"
        private const val KEY_REMOTE_BUILD = "remote_build"
        private const val KEY_LAST_CHECK_MS = "last_check_ms"

        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms, or six hours.
         */
        const val DEFAULT_RECHECK_MS = 6L * 60L * 60L * 1000L
    }
}
