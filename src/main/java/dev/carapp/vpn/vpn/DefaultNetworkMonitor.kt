package dev.carapp.vpn.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.system.Os
import android.util.Log
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface

/**
 * Default-route monitor — reports the current non-VPN network interface (Wi-Fi / mobile) to
 * sing-box through `InterfaceUpdateListener.updateDefaultInterface`, so outgoing connections
 * are bound to the real network and not to our own TUN.
 */
object DefaultNetworkMonitor {
    private const val TAG = "DevbyVpn/netmon"

    /** Last known default network. */
    internal var defaultNetwork: Network? = null
        private set

    private var cm: ConnectivityManager? = null
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var listener: InterfaceUpdateListener? = null

    fun start(ctx: Context) {
        // A non-null callback means registration already happened, so repeated start calls do
        // nothing.
        if (callback != null) return
        val mgr = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        cm = mgr
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                defaultNetwork = network
                fire(network)
            }
            override fun onLost(network: Network) {
                // Losses of other networks are ignored, so a late onLost for an old default cannot
                // clear the current one.
                if (defaultNetwork == network) {
                    defaultNetwork = null
                    fire(null)
                }
            }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Capability changes on the current default re-fire, so sing-box gets the
                // interface again.
                if (defaultNetwork == network) fire(network)
            }
        }
        // The request tracks the best non-VPN network, so callbacks keep coming for the real
        // network while our TUN is the default. A registration failure is only logged; the
        // callback is still stored and the active network still primes the listener.
        runCatching { mgr.requestNetwork(req, cb) }
            .onFailure { Log.w(TAG, "requestNetwork: $it") }
        callback = cb
        // Prime with whatever's currently default.
        defaultNetwork = mgr.activeNetwork
        fire(defaultNetwork)
    }

    /** Sets the listener and immediately fires the current state to it. */
    fun setListener(l: InterfaceUpdateListener?) {
        listener = l
        // No callback may have arrived yet; fall back to the active network.
        val net = defaultNetwork ?: cm?.activeNetwork?.also { defaultNetwork = it }
        fire(net)
    }

    /**
     * Runs on the caller's thread, including the connectivity callback thread, and can block about
     * 1 s (10 × 100 ms). Without a listener or a manager it does nothing.
     */
    internal fun fire(net: Network?) {
        val l = listener ?: return
        val mgr = cm ?: return
        val actualNet = nonVpnNetwork(net)
        if (actualNet == null) {
            NetDiag.lastMonitor = "none (no non-VPN network)"
            // An empty name with index -1 reports that no usable interface exists. Listener
            // exceptions are swallowed.
            runCatching { l.updateDefaultInterface("", -1, false, false) }
            return
        }

        // The interface name or its kernel index may not be available yet right after a
        // network change; retry up to 10 times, 100 ms apart.
        repeat(10) {
            val iface = mgr.getLinkProperties(actualNet)?.interfaceName
            if (iface != null) {
                val idx = ifIndex(iface)
                if (idx > 0) {
                    NetDiag.lastMonitor = "$iface #$idx"
                    runCatching { l.updateDefaultInterface(iface, idx, false, false) }
                    return
                }
            }
            Thread.sleep(100)
        }
        NetDiag.lastMonitor = "failed (no index after retries)"
    }

    /** Pick a network we can actually bind a socket to. Must not be VPN-transport (would be our
     *  own TUN). Prefer Wi-Fi, otherwise accept the first remaining one. */
    private fun nonVpnNetwork(preferred: Network?): Network? {
        val mgr = cm ?: return null
        // A usable preferred network wins even when it is not Wi-Fi.
        if (nonVpnNetworkOk(mgr, preferred)) return preferred
        val ok = mgr.allNetworks.filter { nonVpnNetworkOk(mgr, it) }
        return ok.firstOrNull { mgr.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
            ?: ok.firstOrNull()
    }

    private fun nonVpnNetworkOk(mgr: ConnectivityManager, net: Network?): Boolean {
        if (net == null) return false
        val caps = mgr.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    private fun ifIndex(name: String): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val idx = runCatching { Os.if_nametoindex(name) }.getOrDefault(0)
            if (idx > 0) return idx
        }
        // Reached when if_nametoindex is unavailable or returns 0. Zero means the name is still
        // unknown.
        return runCatching { NetworkInterface.getByName(name)?.index ?: 0 }.getOrDefault(0)
    }

    fun stop() {
        val mgr = cm
        val cb = callback
        if (mgr != null && cb != null) {
            runCatching { mgr.unregisterNetworkCallback(cb) }
        }
        // The listener is kept, so a later start fires again to it.
        callback = null; defaultNetwork = null; cm = null
    }
}
