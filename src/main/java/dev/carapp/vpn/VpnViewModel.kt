package dev.carapp.vpn

import dev.carapp.vpn.data.SubscriptionMetadata
import dev.carapp.vpn.net.PanelApi

import java.time.Instant

/**
 * A missing or unparseable expiry becomes null instead of throwing.
 */
private fun PanelApi.Subscription.toMetadata() = SubscriptionMetadata(
    edges = edges,
    rulesetNames = rulesetNames,
    expiresAt = expiresAt?.let { runCatching { Instant.parse(it) }.getOrNull() },
    fetchedAt = Instant.now(),
)
