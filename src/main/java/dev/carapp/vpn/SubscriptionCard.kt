/*
 * Builds a settings card that sums up subscription metadata: edge count, visible rule-sets, an
 * optional expiry and the last refresh time, with dividers between rows.
 */
package dev.carapp.vpn

import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import dev.carapp.vpn.data.HiddenRulesets
import dev.carapp.vpn.data.SubscriptionMetadata
import dev.carapp.vpn.ui.Brand
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun SubscriptionCard(metadata: SubscriptionMetadata) {
    SettingsCard {
        SettingsRow("Edges", metadata.edges.size.toString())
        Divider(color = Brand.bg, thickness = 1.dp)
        val rulesets = HiddenRulesets.visible(metadata.rulesetNames)
        // Names are sorted so the row text does not depend on their order in the metadata, and an
        // empty result shows "none".
        SettingsRow("Rule-sets", if (rulesets.isEmpty()) "none" else rulesets.sorted().joinToString(", "))
        Divider(color = Brand.bg, thickness = 1.dp)
        // The expiry row is only shown when the subscription has an expiry date
        metadata.expiresAt?.let {
            // Formatted in the device's default time zone with an abbreviated month name and a
            // 24-hour clock.
            SettingsRow("Expires", it.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMM yyyy 'at' HH:mm")))
            Divider(color = Brand.bg, thickness = 1.dp)
        }
        SettingsRow("Last refresh", relativeAgo(metadata.fetchedAt))
    }
}
