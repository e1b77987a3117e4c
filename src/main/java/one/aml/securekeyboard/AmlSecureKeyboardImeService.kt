/*
 * Runs an Android input method whose keyboard is a Compose UI, with the service acting as that
 * UI's lifecycle, ViewModel store and saved-state owner, since a plain service provides none of
 * these. Lifecycle state is stepped by hand: CREATED in onCreate, STARTED on bind, RESUMED when
 * the input view is created or started, then back down on finish, unbind and destroy. Settings,
 * preferred page and update flag are Compose state reloaded from prefs at each start or show, and
 * the ComposeView content is re-set so KeyboardRoot reads fresh values. Key presses go through
 * KeyActionHandler, which fetches the input connection and EditorInfo lazily.
 */
package one.aml.securekeyboard

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import one.aml.securekeyboard.input.KeyActionHandler
import one.aml.securekeyboard.prefs.KeyboardAppearance
import one.aml.securekeyboard.prefs.KeyboardPrefs
import one.aml.securekeyboard.prefs.KeyboardSettings
import one.aml.securekeyboard.settings.SettingsActivity
import one.aml.securekeyboard.ui.KeyboardPage
import one.aml.securekeyboard.ui.KeyboardRoot
import one.aml.securekeyboard.ui.installImeComposeOwners
import one.aml.securekeyboard.update.KeyboardUpdateService

class AmlSecureKeyboardImeService : InputMethodService(), LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    private val store = ViewModelStore()
    private val savedStateController = SavedStateRegistryController.create(this)
    private val serviceJob = SupervisorJob()
    /**
     * Runs on the main thread, so the state writes in maybeRefreshUpdateAvailability need no
     * thread switch. The SupervisorJob keeps one failed child from cancelling the scope, and
     * cancelling it in onDestroy stops any check still running.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main.immediate + serviceJob)

    private lateinit var prefs: KeyboardPrefs
    private lateinit var updateService: KeyboardUpdateService

    /**
     * Backed by Compose state, so assigning these three recomposes any composition that read them.
     */
    private var settings by mutableStateOf(KeyboardSettings())
    private var preferredPage by mutableStateOf(KeyboardPage.LETTERS)
    private var updateAvailable by mutableStateOf(false)
    /**
     * Holds whichever EditorInfo arrived last from onStartInput or onStartInputView. It is null
     * before the first start.
     */
    private var editorInfo: EditorInfo? = null
    /**
     * Kept so later events can re-set content on the same view instead of building a new one. It
     * is cleared in onDestroy.
     */
    private var inputComposeView: ComposeView? = null

    /**
     * The providers are lambdas, so each key action reads the connection and editor as they are at
     * that moment, not as they were at construction.
     */
    private val keyActions = KeyActionHandler(
        connectionProvider = { currentInputConnection },
        editorInfoProvider = { editorInfo }
    )

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    override val viewModelStore: ViewModelStore
        get() = store

    override val savedStateRegistry: SavedStateRegistry
        get() = savedStateController.savedStateRegistry

    override fun onCreate() {
        super.onCreate()
        // Restores before the lifecycle leaves INITIALIZED, which SavedStateRegistryController
        // requires. Passing null means there is no earlier state.
        savedStateController.performRestore(null)
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        prefs = KeyboardPrefs(this)
        updateService = KeyboardUpdateService(this)
        settings = prefs.load()
        updateAvailable = updateService.updateAvailableCached()
        setBackDisposition(InputMethodService.BACK_DISPOSITION_ADJUST_NOTHING)
    }

    override fun onBindInput() {
        super.onBindInput()
        moveToStarted()
    }

    override fun onCreateInputView(): View {
        settings = prefs.load()
        applyWindowChrome(settings)
        // Reaches RESUMED before content is set, so the composition starts in an active lifecycle.
        moveToResumed()
        // The service itself is passed as the lifecycle, ViewModel store and saved-state owner
        // that composition needs.
        val view = ComposeView(this).installImeComposeOwners(this, this, this)
        // WRAP_CONTENT height lets the keyboard take only the height its composition measures.
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        view.setContent { keyboardContent() }
        inputComposeView = view
        return view
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        editorInfo = attribute
        // For example, a phone-number field resolves to NUMERIC here, while a plain text field
        // resolves to LETTERS.
        preferredPage = pageFor(attribute)
        settings = prefs.load()
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        editorInfo = info
        preferredPage = pageFor(info)
        settings = prefs.load()
        updateAvailable = updateService.updateAvailableCached()
        applyWindowChrome(settings)
        moveToResumed()
        maybeRefreshUpdateAvailability()
        // Reuses the existing view when there is one. Otherwise it builds one and installs it,
        // covering the case where the system has not yet asked for the input view.
        inputComposeView?.setContent { keyboardContent() } ?: setInputView(onCreateInputView())
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        // Steps down only from RESUMED, so a lifecycle already at CREATED is left alone.
        if (lifecycleRegistry.currentState == Lifecycle.State.RESUMED) {
            lifecycleRegistry.currentState = Lifecycle.State.STARTED
        }
    }

    override fun onUnbindInput() {
        // Drops to CREATED before calling super, leaving the lifecycle ready for the next bind to
        // raise it again.
        if (lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            lifecycleRegistry.currentState = Lifecycle.State.CREATED
        }
        super.onUnbindInput()
    }

    override fun onDestroy() {
        inputComposeView = null
        serviceJob.cancel()
        if (lifecycleRegistry.currentState != Lifecycle.State.DESTROYED) {
            lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        }
        // Clears ViewModels only after the lifecycle has reached DESTROYED.
        store.clear()
        super.onDestroy()
    }

    /**
     * Reloads on every show, so changes made in SettingsActivity take effect the next time the
     * keyboard appears.
     */
    override fun onWindowShown() {
        super.onWindowShown()
        settings = prefs.load()
        updateAvailable = updateService.updateAvailableCached()
        applyWindowChrome(settings)
        inputComposeView?.setContent { keyboardContent() }
    }

    @Composable
    private fun keyboardContent() {
        KeyboardRoot(
            settings = settings,
            preferredPage = preferredPage,
            keyActions = keyActions,
            onOpenSettings = ::openSettings,
            updateAvailable = updateAvailable
        )
    }

    private fun openSettings() {
        // NEW_TASK is needed because the activity is started from a service, not from an activity.
        startActivity(Intent(this, SettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun maybeRefreshUpdateAvailability() {
        // Returns without work when the update service reports no recheck is due. Otherwise the
        // network check runs in the scope, and the cached result is re-read and pushed into the UI
        // afterwards.
        if (!updateService.shouldRecheckUpdate()) return
        serviceScope.launch {
            updateService.checkForUpdate()
            updateAvailable = updateService.updateAvailableCached()
            inputComposeView?.setContent { keyboardContent() }
        }
    }

    private fun moveToStarted() {
        if (!lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.STARTED) &&
            lifecycleRegistry.currentState != Lifecycle.State.DESTROYED
        ) {
            lifecycleRegistry.currentState = Lifecycle.State.STARTED
        }
    }

    private fun moveToResumed() {
        // Never revives a destroyed lifecycle. From CREATED it moves to STARTED and then to
        // RESUMED.
        if (lifecycleRegistry.currentState == Lifecycle.State.DESTROYED) return
        if (!lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            lifecycleRegistry.currentState = Lifecycle.State.STARTED
        }
        if (lifecycleRegistry.currentState != Lifecycle.State.RESUMED) {
            lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        }
    }

    private fun applyWindowChrome(current: KeyboardSettings) {
        window?.window?.let { window ->
            val background = when (current.appearance) {
                KeyboardAppearance.GRAY -> Color.parseColor("#D5D6DC")
                KeyboardAppearance.WHITE -> Color.WHITE
                KeyboardAppearance.PURPLE -> Color.parseColor("#EDEAF8")
                KeyboardAppearance.PEARL -> Color.parseColor("#F7F4FC")
                KeyboardAppearance.MINT -> Color.parseColor("#E6F7F2")
                KeyboardAppearance.LIGHT_GRAY -> Color.parseColor("#E8E8ED")
            }

            window.setBackgroundDrawable(ColorDrawable(background))
            // Lets the window draw behind the system bars instead of being inset by them.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.navigationBarColor = background
            // The divider colour setting exists from API 28 and contrast enforcement from API 29,
            // so each is gated to avoid calls on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.navigationBarDividerColor = Color.TRANSPARENT
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.isNavigationBarContrastEnforced = false
            }

            val decorView = window.decorView
            // Requests dark navigation-bar icons for every appearance.
            WindowInsetsControllerCompat(window, decorView).isAppearanceLightNavigationBars = true
            // Sets the owners on the window's decor view so Compose anywhere in that window can
            // find them through the view tree.
            decorView.setViewTreeLifecycleOwner(this)
            decorView.setViewTreeViewModelStoreOwner(this)
            decorView.setViewTreeSavedStateRegistryOwner(this)
        }
    }

    override fun onEvaluateFullscreenMode(): Boolean {
        // Keeps the keyboard out of extract/fullscreen mode, even in landscape.
        return false
    }

    companion object {
        // Number and phone fields open on the numeric page; everything else on letters.
        fun pageFor(info: EditorInfo?): KeyboardPage =
            when (info?.inputType?.and(InputType.TYPE_MASK_CLASS)) {
                InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_NUMBER -> KeyboardPage.NUMERIC
                else -> KeyboardPage.LETTERS
            }
    }
}
