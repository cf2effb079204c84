/*
 * Keeps activation and subscription state for the UI. Connection status and the last error are
 * read from the shared VpnState. activate turns an entered code or link into a subscription, saves
 * its token and config in Store, and starts a 30-second poller. The poller calls refreshMetadata,
 * which refetches the subscription. If the subscription is gone or expired, refreshMetadata stops
 * the VPN service, sets activated to false and posts a notice. routingMode is written to Store
 * whenever its Compose state changes.
 */
package dev.carapp.vpn

import android.app.Application
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.carapp.vpn.data.Store
import dev.carapp.vpn.data.SubscriptionMetadata
import dev.carapp.vpn.net.PanelApi
import dev.carapp.vpn.net.PanelError
import dev.carapp.vpn.vpn.DevbyVpnService
import dev.carapp.vpn.vpn.Status
import dev.carapp.vpn.vpn.UpdateChecker
import dev.carapp.vpn.vpn.VpnErrorHint
import dev.carapp.vpn.vpn.VpnState
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An expiresAt that is absent or fails to parse becomes null, because runCatching swallows the
 * parse exception, and gateExpiry then skips the expiry check. fetchedAt uses local time for the
 * 30-second throttle.
 */
private fun PanelApi.Subscription.toMetadata() = SubscriptionMetadata(
    edges = edges,
    rulesetNames = rulesetNames,
    expiresAt = expiresAt?.let { runCatching { Instant.parse(it) }.getOrNull() },
    fetchedAt = Instant.now(),
)

/**
 * UI state holder: activation gate, panel polling,
 * and a single Status exposed for the UI.
 */
class VpnViewModel(app: Application) : AndroidViewModel(app) {
    private val store = Store(app)
    val updates = UpdateChecker(app)

    val status: StateFlow<Status> = VpnState.status
    val lastError: StateFlow<String?> = VpnState.lastError

    // It is set only by init, activate, signOut, refreshMetadata and gateExpiry, and each value it
    // takes also reloads routingMode.
    private val _activated = MutableStateFlow<Boolean?>(null)   // null = unknown yet
    val activated: StateFlow<Boolean?> = _activated.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _errorHint = MutableStateFlow<VpnErrorHint?>(null)
    val errorHint: StateFlow<VpnErrorHint?> = _errorHint.asStateFlow()

    private val _metadata = MutableStateFlow<SubscriptionMetadata?>(null)
    val metadata: StateFlow<SubscriptionMetadata?> = _metadata.asStateFlow()

    private val _activationNotice = MutableStateFlow<String?>(null)
    val activationNotice: StateFlow<String?> = _activationNotice.asStateFlow()

    /** "selective" or "global": loaded from the store, saved on each change, applied at the next Connect. */
    val routingMode = mutableStateOf("selective")

    init {
        viewModelScope.launch {
            // Activation depends only on whether a stored token exists. When one does, a forced
            // refresh runs before polling starts.
            _activated.value = store.token() != null
            if (_activated.value == true) { refreshMetadata(true); startPolling() }
        }
        // Reloaded on each activation change, as sign-out and a gone subscription clear the store.
        viewModelScope.launch { _activated.collect { routingMode.value = store.routingMode() } }
        // drop(1) skips the value that snapshotFlow emits first, so collecting alone does not
        // write the current value back to the store.
        viewModelScope.launch { snapshotFlow { routingMode.value }.drop(1).collect { store.saveRoutingMode(it) } }
    }

    fun activate(input: String) {
        val raw = input.trim()
        // Blank input returns silently: busy is not set and existing hints stay.
        if (raw.isEmpty()) return
        viewModelScope.launch {
            _busy.value = true
            _errorHint.value = null
            _activationNotice.value = null
            try {
                val sub = withContext(Dispatchers.IO) {
                    // Input containing "/sub/", or at least 16 characters long, is treated as a
                    // link or token and fetched directly. A 10-character code without "/sub/" is
                    // redeemed through PanelApi.activate with the device id.
                    if (raw.contains("/sub/") || raw.length >= 16) {
                        val t = PanelApi.tokenFrom(raw)
                        if (t.isBlank()) throw PanelError("Не распознал токен в ссылке.")
                        PanelApi.fetch(t)
                    } else {
                        PanelApi.activate(raw, deviceId())
                    }
                }
                // The store is written before activated becomes true, so anything reacting to true
                // finds the token already saved.
                store.saveActivation(sub.token, sub.configJson)
                _metadata.value = sub.toMetadata()
                _activated.value = true
                startPolling()
            } catch (e: PanelError) {
                // A PanelError shows its own message. Any other failure is reported as an
                // unreachable panel. finally clears busy on every path.
                _errorHint.value = VpnErrorHint.fallback(e.message ?: "")
            } catch (e: Throwable) {
                _errorHint.value = VpnErrorHint.panelUnreachable()
            } finally {
                _busy.value = false
            }
        }
    }

    // pollerStarted stays true, so the running poller is reused after a later activate. Until then
    // it finds no token and returns early.
    fun signOut() {
        viewModelScope.launch {
            store.clear()
            _metadata.value = null
            _errorHint.value = null
            _activationNotice.value = null
            _activated.value = false
        }
    }

    fun reportConsentDenied() {
        _errorHint.value = VpnErrorHint.consentDenied()
        // The same consent hint goes to this view model and to the shared VpnState, whose status
        // is set to Disconnected.
        VpnState.set(Status.Disconnected, VpnErrorHint.consentDenied().title)
    }

    fun reportStartFailure(message: String) {
        _errorHint.value = VpnErrorHint.startupFailed(message)
    }

    fun clearError() { _errorHint.value = null }

    // This flag is never reset, so there is at most one poll loop per view model, and it is
    // cancelled with viewModelScope.
    private var pollerStarted = false

    private fun startPolling() {
        if (pollerStarted) return
        pollerStarted = true
        viewModelScope.launch {
            // The first wait comes before the first fetch, because every caller has just fetched.
            delay(30_000)
            while (true) { refreshMetadata(true); delay(30_000) }
        }
    }

    // A call that is not forced skips the fetch if the last one was under 30 s ago. For example,
    // with fetchedAt at 100 s and now at 125 s, 25 < 30 returns early; at 131 s it refetches. With
    // no token, it returns at once.
    suspend fun refreshMetadata(force: Boolean = false) {
        val t = store.token() ?: return
        if (!force) {
            _metadata.value?.let { if (Instant.now().epochSecond - it.fetchedAt.epochSecond < 30) return }
        }
        try {
            val sub = withContext(Dispatchers.IO) { PanelApi.fetch(t) }
            store.saveActivation(sub.token, sub.configJson)
            _metadata.value = sub.toMetadata()
            gateExpiry()
        } catch (e: PanelError) {
            // Only subscriptionGone acts. Other PanelErrors and all other exceptions keep the old
            // metadata, and the next poll tries again.
            if (e.subscriptionGone) {
                // The tunnel is stopped before the store is cleared, so reloading routingMode when
                // activated becomes false reads the cleared store.
                if (VpnState.status.value != Status.Disconnected) DevbyVpnService.stop(getApplication())
                store.clear()
                _metadata.value = null
                _activationNotice.value = SUBSCRIPTION_EXPIRED_NOTICE
                _activated.value = false
            }
        } catch (_: Throwable) { }
    }

    // Unlike the gone case, the store is kept here, so the token stays and polling keeps fetching
    // it.
    private fun gateExpiry() {
        val exp = _metadata.value?.expiresAt ?: return
        if (exp.isBefore(Instant.now())) {
            if (VpnState.status.value != Status.Disconnected) DevbyVpnService.stop(getApplication())
            _activationNotice.value = SUBSCRIPTION_EXPIRED_NOTICE
            _activated.value = false
        }
    }

    // When the secure setting returns null, a fixed fallback string is used.
    internal fun deviceId(): String =
        Settings.Secure.getString(
            getApplication<Application>().contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "android-unknown"

    companion object {
        /**
         * This notice is set both when the panel reports the subscription gone and when expiresAt
         * has passed.
         */
        const val SUBSCRIPTION_EXPIRED_NOTICE =
            "Срок подписки истёк. Введите новый код активации, чтобы продолжить."
    }
}
