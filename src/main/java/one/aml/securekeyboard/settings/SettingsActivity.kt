/*
 * Shows the keyboard's settings screen in Compose under a custom light theme and connects it to
 * the stored keyboard settings, the system input method screens and an in-app update flow.
 * Settings are read once into Compose state, and each edit is written back through the prefs
 * object as it is applied. Update progress lives in one UpdateUiState value that moves from Idle
 * to Checking to the check's result, then through Downloading to ReadyToInstall or Error as the
 * screen's callbacks fire. A check starts on first composition, and each new state is passed to
 * the update service.
 */
package one.aml.securekeyboard.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.launch
import one.aml.securekeyboard.prefs.KeyboardPrefs
import one.aml.securekeyboard.prefs.KeyboardSettings
import one.aml.securekeyboard.update.KeyboardUpdateService
import one.aml.securekeyboard.update.RemoteRelease
import one.aml.securekeyboard.update.UpdateUiState

class SettingsActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Both helpers are created once per onCreate and captured by the composition below, so
        // every callback works with the same two instances.
        val prefs = KeyboardPrefs(this)
        val updateService = KeyboardUpdateService(this)

        setContent {
            val colors = lightColorScheme(
                primary = AmlViolet,
                onPrimary = Color.White,
                secondary = AmlVioletDeep,
                background = AmlCanvas,
                onBackground = AmlInk,
                surface = AmlCard,
                onSurface = AmlInk,
            )
            val typography = Typography(
                displaySmall = TextStyle(
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.5).sp,
                    lineHeight = 40.sp,
                ),
                titleLarge = TextStyle(
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.2).sp,
                ),
                titleMedium = TextStyle(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
                bodyLarge = TextStyle(
                    fontSize = 16.sp,
                    lineHeight = 22.sp,
                ),
                bodyMedium = TextStyle(
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                ),
                labelLarge = TextStyle(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )

            MaterialTheme(colorScheme = colors, typography = typography) {
                // Held with remember, so the loaded value survives recomposition but is read again
                // from prefs when the activity is recreated.
                var settings by remember { mutableStateOf(prefs.load()) }
                var updateState by remember { mutableStateOf<UpdateUiState>(UpdateUiState.Idle) }
                val scope = rememberCoroutineScope()

                // Applies the transform to the current settings, then sets the state and saves
                // that same result, so the screen and the saved settings always get the same
                // value; the screen receives it as onSettingsChange.
                fun update(transform: (KeyboardSettings) -> KeyboardSettings) {
                    val next = transform(settings)
                    settings = next
                    prefs.save(next)
                }

                fun runCheck() {
                    scope.launch {
                        // Set before the suspending call so the screen can show that a check is
                        // running; the state the service returns then replaces it.
                        updateState = UpdateUiState.Checking
                        updateState = updateService.checkForUpdate()
                    }
                }

                fun runDownload(release: RemoteRelease) {
                    scope.launch {
                        updateState = UpdateUiState.Downloading(release, 0f)
                        try {
                            // Each progress callback replaces the state with a new Downloading
                            // value, which also restarts the effect below that reports state to
                            // the service.
                            val file = updateService.download(release) { progress ->
                                updateState = UpdateUiState.Downloading(release, progress)
                            }
                            updateState = UpdateUiState.ReadyToInstall(release, file.absolutePath)
                        } catch (err: Exception) {
                            // A null or blank message falls back to fixed text; for example, a
                            // message of "  " yields "Download failed".
                            updateState = UpdateUiState.Error(err.message?.takeIf { it.isNotBlank() } ?: "Download failed")
                        }
                    }
                }

                // Runs directly on the UI thread rather than in the coroutine scope; only a thrown
                // exception changes the state, so after a successful call it stays ReadyToInstall.
                fun runInstall(path: String) {
                    try {
                        updateService.installApk(File(path))
                    } catch (err: Exception) {
                        updateState = UpdateUiState.Error(err.message?.takeIf { it.isNotBlank() } ?: "Install failed")
                    }
                }

                // Keyed on Unit, so this first check runs once when the composition starts and not
                // on later recompositions.
                LaunchedEffect(Unit) {
                    runCheck()
                }

                // Hand every state change to the update service.
                LaunchedEffect(updateState) {
                    updateService.rememberUpdateState(updateState)
                }

                // The screen receives plain values and callbacks, and every change to settings or
                // update state goes through the local functions above.
                SettingsScreen(
                    settings = settings,
                    onSettingsChange = ::update,
                    onOpenInputMethodSettings = {
                        startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
                    },
                    onShowInputMethodPicker = {
                        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                            .showInputMethodPicker()
                    },
                    updateState = updateState,
                    installedLabel = updateService.installedLabel(),
                    onCheckForUpdates = ::runCheck,
                    onDownloadUpdate = ::runDownload,
                    onInstallUpdate = ::runInstall,
                    onOpenDownloadsPage = updateService::openDownloadsPage,
                )
            }
        }
    }
}
