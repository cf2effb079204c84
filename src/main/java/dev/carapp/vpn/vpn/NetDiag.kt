package dev.carapp.vpn.vpn

/**
 * Last-seen network interface list and default-network monitor state,
 * kept for diagnostics.
 */
object NetDiag {
  /**
   * Volatile lets snapshot() on any thread see the latest string; placeholder until first write.
   */
  @Volatile var lastInterfaces: String = "(getInterfaces not called yet)"
  @Volatile var lastMonitor: String = "(monitor has not reported yet)"

  fun snapshot(): String = buildString {
    append("getInterfaces → ").append(lastInterfaces).append('\n')
    append("monitor default → ").append(lastMonitor)
  }
}
