/*
 * A VpnService that runs the libbox engine in response to start and stop intents. onStartCommand
 * queues connect or disconnect on a single-threaded scope. connect reads the stored config, caches
 * its remote rule-sets locally, optionally rewrites the route for global mode, starts the network
 * monitor and then the engine. disconnect closes the engine, stops the monitor, closes the TUN
 * descriptor and stops the service. box and tunFd are the state the two share: box is assigned
 * before start so a failure can close it, and tunFd is replaced through setTunFd.
 */
package dev.carapp.vpn.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import dev.carapp.vpn.data.Store
import dev.carapp.vpn.net.PanelApi
import io.nekohasekai.libbox.BoxService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Runs libbox with the stored config: refreshes its rule-sets, applies the routing mode and hands
 * [SingboxBridge] to the engine, which opens the TUN through [Builder] and gives it to [setTunFd].
 * Progress and failures go to [VpnState].
 */
class DevbyVpnService : VpnService() {

    /** One at a time, in order: a stop never overtakes the start before it. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /**
     * Readable within the package, which the tests use to inspect the engine config. It is written
     * only by connect and disconnect, which run on the single-threaded scope.
     */
    internal var box: BoxService? = null
        private set
    private var tunFd: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) scope.launch { disconnect() } else scope.launch { connect() }
        // A null intent is not a stop, so it would be treated as a connect.
        return START_NOT_STICKY
    }

    fun setTunFd(pfd: ParcelFileDescriptor) {
        // Closes any earlier descriptor first, so a repeated TUN build leaves at most one
        // descriptor held here.
        tunFd?.close()
        tunFd = pfd
    }

    private suspend fun connect() {
        VpnState.set(Status.Connecting)
        val store = Store(this)
        val stored = store.config()
        if (stored == null) {
            // Reports the hint's title as the error text; the UI and the tests compare against
            // that title.
            VpnState.set(Status.Error, VpnErrorHint.notConfigured().title)
            return
        }
        try {
            // Rule-sets are downloaded into the cache before the config is rewritten to point at
            // the local files. If refresh throws, no engine is created and the catch below reports
            // Error.
            RulesetCache.refresh(this, PanelApi.parseRulesets(stored))
            var config = RulesetCache.rewriteRemoteRulesetsToLocal(this, stored)
            // The routing mode is read on every connect, so a change takes effect on the next
            // start.
            if (store.routingMode() == "global") config = routeAllThroughFirstEdge(config)
            DefaultNetworkMonitor.start(this)
            // Kept before start, so a failing start is closed below.
            BoxService(config, SingboxBridge(this)).also { box = it }.start()
            VpnState.set(Status.Connected)
        } catch (e: Throwable) {
            box?.close()
            box = null
            // Falls back to toString when the exception has no message, so Error always carries
            // some text.
            VpnState.set(Status.Error, e.message ?: e.toString())
        }
    }

    private fun disconnect() {
        VpnState.set(Status.Stopping)
        // The engine closes first, then the monitor, then the TUN descriptor. Disconnected is set
        // only after all three.
        box?.close()
        box = null
        DefaultNetworkMonitor.stop()
        tunFd?.close()
        tunFd = null
        VpnState.set(Status.Disconnected)
        stopSelf()
    }

    /** Global mode: what no rule matches leaves through the first edge, not the panel's `final`. */
    private fun routeAllThroughFirstEdge(configJson: String): String {
        // With no edges, the config is returned unchanged. Example: edges edge-de then edge-nl set
        // route.final to "edge-de", replacing whatever final the panel set; the tests see "direct"
        // in selective mode.
        val edge = PanelApi.parseEdges(configJson).firstOrNull() ?: return configJson
        val root = JSONObject(configJson)
        // A missing route object is created and attached, so final can still be set.
        val route = root.optJSONObject("route") ?: JSONObject().also { root.put("route", it) }
        route.put("final", edge.tag)
        return root.toString()
    }

    companion object {
        private const val ACTION_STOP = "dev.carapp.vpn.STOP"

        fun start(ctx: Context) {
            // Both start and stop go through startService. Only the action tells onStartCommand
            // which of the two to queue.
            ctx.startService(Intent(ctx, DevbyVpnService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.startService(Intent(ctx, DevbyVpnService::class.java).setAction(ACTION_STOP))
        }
    }
}
