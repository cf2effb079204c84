/*
 * These composable lambdas are object properties, so each is created once, and the main screen
 * gets the same instances on every recomposition. The two button labels have a RowScope receiver,
 * so they fit a Button content slot directly. The placeholder and the icon are plain composables
 * with no receiver.
 */
package dev.carapp.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import dev.carapp.vpn.ui.Brand

/**
 * Cached composable lambdas used by the main screen: the activation code label,
 * the button labels and the settings icon.
 */
internal object ComposableSingletons {
    /**
     * The nested object groups the lambdas for the main activity screen under a separate name.
     */
    internal object MainActivityKt {
        internal val activationCodePlaceholder = @Composable {
            Text("activation code", color = Brand.tert, fontFamily = FontFamily.Monospace)
        }
        internal val updateButtonLabel: @Composable RowScope.() -> Unit = {
            Text("Update", fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        internal val settingsIcon = @Composable {
            Icon(Icons.Filled.Settings, contentDescription = "Settings", tint = Brand.muted)
        }
        internal val doneButtonLabel: @Composable RowScope.() -> Unit = {
            Text("Done", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
