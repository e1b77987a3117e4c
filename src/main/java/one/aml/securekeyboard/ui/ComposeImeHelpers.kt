/*
 * Gives a ComposeView hosted outside an Activity the lifecycle, ViewModel store and saved-state
 * owners that Compose finds by looking up the view tree. installImeComposeOwners sets them on the
 * view at once, then on every attach walks from the view up through each View parent and sets the
 * same three owners on each.
 */
package one.aml.securekeyboard.ui

import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

internal fun ComposeView.installImeComposeOwners(
    lifecycleOwner: LifecycleOwner,
    viewModelStoreOwner: ViewModelStoreOwner,
    savedStateRegistryOwner: SavedStateRegistryOwner,
): ComposeView {
    // The composition is disposed when the tree's lifecycle owner is destroyed, not on detach, so
    // the owners must already be bound by the next line before the first attach.
    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    bindOwners(this, lifecycleOwner, viewModelStoreOwner, savedStateRegistryOwner)
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // Runs on each attach because parents exist only then; re-binding an already bound
            // view sets the same owners again.
            bindOwnersUpHierarchy(v, lifecycleOwner, viewModelStoreOwner, savedStateRegistryOwner)
        }

        override fun onViewDetachedFromWindow(v: View) = Unit
    })
    return this
}

private fun bindOwnersUpHierarchy(
    start: View?,
    lifecycleOwner: LifecycleOwner,
    viewModelStoreOwner: ViewModelStoreOwner,
    savedStateRegistryOwner: SavedStateRegistryOwner,
) {
    var current: View? = start
    while (current != null) {
        bindOwners(current, lifecycleOwner, viewModelStoreOwner, savedStateRegistryOwner)
        // The walk stops at the first parent that is not a View, such as the window's root.
        current = current.parent as? View
    }
}

private fun bindOwners(
    view: View,
    lifecycleOwner: LifecycleOwner,
    viewModelStoreOwner: ViewModelStoreOwner,
    savedStateRegistryOwner: SavedStateRegistryOwner,
) {
    view.setViewTreeLifecycleOwner(lifecycleOwner)
    view.setViewTreeViewModelStoreOwner(viewModelStoreOwner)
    view.setViewTreeSavedStateRegistryOwner(savedStateRegistryOwner)
}
