/*
 * Holds composable lambdas that fill a button's row on the settings screen. Each is stored once in
 * a field of this object, so callers pass the same instance every time instead of a new lambda.
 * Labels are read from string resources when composed, so they follow the current locale.
 */
package one.aml.securekeyboard.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdateAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import one.aml.securekeyboard.R

/**
 * Button contents of the settings screen, each built once.
 */
internal object SettingsButtonContent {
    /**
     * JvmField exposes each lambda to Java callers as a plain field with no getter.
     */
    @JvmField
    val download: @Composable (RowScope.() -> Unit) =
        {
            Text(stringResource(R.string.updates_download), fontWeight = FontWeight.SemiBold)
        }

    @JvmField
    val install: @Composable (RowScope.() -> Unit) =
        {
            Text(stringResource(R.string.updates_install), fontWeight = FontWeight.SemiBold)
        }

    /**
     * The icon has no content description because the text beside it already names the action.
     */
    @JvmField
    val checkForUpdates: @Composable (RowScope.() -> Unit) =
        {
            Icon(
                Icons.Rounded.SystemUpdateAlt,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.updates_check), fontWeight = FontWeight.SemiBold)
        }

    /**
     * Draws nothing, for a button whose row should stay blank.
     */
    @JvmField
    val empty: @Composable (RowScope.() -> Unit) =
        {
        }

    @JvmField
    val selectKeyboard: @Composable (RowScope.() -> Unit) =
        {
            Text(stringResource(R.string.select_keyboard), fontWeight = FontWeight.SemiBold)
        }
}
