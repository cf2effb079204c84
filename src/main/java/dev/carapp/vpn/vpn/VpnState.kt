/*
 * Holds the process-wide VPN status and its last error as two StateFlows that any component can
 * observe.
 */
package dev.carapp.vpn.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide VPN status and the last error reported with it.
 */
object VpnState {
    private val _status = MutableStateFlow(Status.Disconnected)
    val status: StateFlow<Status> = _status.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /**
     * Every call replaces both values, so setting a status without an error clears the previous
     * error.
     */
    fun set(s: Status, error: String? = null) {
        _status.value = s
        _lastError.value = error
    }
}
