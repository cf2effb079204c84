/*
 * Shows the bound interface name as one row of a settings card.
 */
package dev.carapp.vpn

import androidx.compose.runtime.Composable

@Composable
fun BoundInterfaceCard(boundInterface: String) {
    SettingsCard {
        SettingsRow("Bound interface", boundInterface)
    }
}
