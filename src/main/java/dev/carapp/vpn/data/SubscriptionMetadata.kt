/*
 * Holds a subscription's edges, ruleset names and expiry, and turns the expiry into a short
 * remaining-time label.
 */
package dev.carapp.vpn.data

import dev.carapp.vpn.net.PanelApi
import java.time.Instant

/**
 * Edges, ruleset names and expiry of the current subscription.
 */
data class SubscriptionMetadata(
    val edges: List<PanelApi.Edge>,
    val rulesetNames: List<String>,
    val expiresAt: Instant?,
    val fetchedAt: Instant,
) {
    fun remainingLabel(now: Instant = Instant.now()): String? {
        val exp = expiresAt ?: return null  // null = no expiry date
        val secLeft = exp.epochSecond - now.epochSecond
        if (secLeft <= 0) return "Expired"
        // Days and hours both round down: 90,000 s gives d = 1, "1 day left"; under a day the hour
        // count never drops below 1, so 1,800 s gives "1h left".
        val d = secLeft / 86_400
        return when {
            d >= 1 -> if (d == 1L) "1 day left" else "$d days left"
            else -> "${maxOf(1L, secLeft / 3600)}h left"
        }
    }
}
