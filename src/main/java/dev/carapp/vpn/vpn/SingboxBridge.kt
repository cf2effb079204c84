/*
 * Implements libbox's platform callbacks on top of a VpnService subclass. openTun turns libbox's
 * TunOptions into a VpnService.Builder: addresses, DNS servers, routes (a default route when none
 * is given), route exclusions on API 33 and later, and per-app rules. It then always excludes this
 * app, establishes the tunnel, hands the descriptor to the service and returns its raw fd.
 * getInterfaces builds a snapshot of the non-VPN networks from ConnectivityManager and records a
 * summary in NetDiag.lastInterfaces. Default-network monitoring is delegated by setting or
 * clearing DefaultNetworkMonitor's single listener, and most other hooks return fixed values.
 */
package dev.carapp.vpn.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.NetworkCapabilities
import android.os.Build
import android.system.Os
import android.system.OsConstants
import android.util.Log
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.RoutePrefix
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.net.Inet6Address
import java.net.InetAddress
import java.util.NoSuchElementException

/**
 * libbox calls this object for platform-specific operations: building the
 * TUN, monitoring the default network and listing network interfaces.
 *
 * TUN creation is forwarded back to [DevbyVpnService], which extends
 * [android.net.VpnService].
 */
class SingboxBridge(private val service: DevbyVpnService) : PlatformInterface {

    /**
     * Returns the raw fd of the established TUN, while the service keeps the ParcelFileDescriptor
     * that owns it. If establish() yields null, error() throws IllegalStateException to the libbox
     * caller.
     */
    override fun openTun(options: TunOptions): Int {
        val builder = service.Builder()
        builder.setMtu(options.mtu)
        builder.setSession("VPNbyDev")

        val inet4 = options.inet4Address
        // Address additions are not wrapped in runCatching, so an address the Builder rejects
        // makes the whole openTun call fail.
        while (inet4.hasNext()) {
            inet4.next().also { builder.addAddress(it.address(), it.prefix()) }
        }
        val inet6 = options.inet6Address
        while (inet6.hasNext()) {
            inet6.next().also { builder.addAddress(it.address(), it.prefix()) }
        }

        runCatching {
            options.dnsServerAddress.value
                .orEmpty()
                .split('\n', ',', ' ')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .forEach { builder.addDnsServer(it) }
        }

        // Without autoRoute, no routes, exclusions or package rules are added here.
        if (options.autoRoute) {
            val r4 = options.inet4RouteAddress
            if (r4.hasNext()) {
                while (r4.hasNext()) r4.next().also { builder.addRoute(it.address(), it.prefix()) }
            } else {
                builder.addRoute("0.0.0.0", 0)
            }

            val r6 = options.inet6RouteAddress
            if (r6.hasNext()) {
                while (r6.hasNext()) r6.next().also { builder.addRoute(it.address(), it.prefix()) }
            } else {
                builder.addRoute("::", 0)
            }

            // Builder.excludeRoute and the public IpPrefix constructor exist only from API 33. A
            // single runCatching covers both lists, so a failure in the IPv4 exclusions also skips
            // the IPv6 ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                runCatching {
                    val ex4 = options.inet4RouteExcludeAddress
                    while (ex4.hasNext()) {
                        val p = ex4.next()
                        builder.excludeRoute(IpPrefix(InetAddress.getByName(p.address()), p.prefix()))
                    }
                    val ex6 = options.inet6RouteExcludeAddress
                    while (ex6.hasNext()) {
                        val p = ex6.next()
                        builder.excludeRoute(IpPrefix(InetAddress.getByName(p.address()), p.prefix()))
                    }
                }
            }

            // Each package is tried on its own, so an unknown name is swallowed and the remaining
            // packages are still applied.
            val inc = options.includePackage
            while (inc.hasNext()) {
                val pkg = inc.next()
                runCatching { builder.addAllowedApplication(pkg) }
            }
            val exc = options.excludePackage
            while (exc.hasNext()) {
                val pkg = exc.next()
                runCatching { builder.addDisallowedApplication(pkg) }
            }
        }

        // Keeps this app's own sockets off the TUN. If allowed applications were set, the Builder
        // refuses this call and it is ignored, but the app still stays outside because it is not
        // on the allow list.
        runCatching { builder.addDisallowedApplication(service.packageName) }

        val pfd = builder.establish()
            ?: error("VpnService.Builder.establish() returned null — VPN permission revoked?")
        // The service holds the descriptor so it stays open. Closing it would invalidate the fd
        // returned to libbox.
        service.setTunFd(pfd)
        return pfd.fd
    }

    override fun useProcFS(): Boolean {
        return false
    }

    override fun autoDetectInterfaceControl(fd: Int) {
        // The app's own package is excluded from the VPN, so its sockets need no protect().
    }

    /**
     * Gives an empty owner for every connection, whatever the arguments.
     */
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner = ConnectionOwner()

    /**
     * The notification's contents are not used; only a fixed line is logged.
     */
    override fun sendNotification(notification: Notification) {
        Log.i(TAG, "libbox notification fired")
    }

    override fun usePlatformAutoDetectInterfaceControl(): Boolean {
        return true
    }

    override fun clearDNSCache() = Unit

    override fun readWIFIState(): WIFIState? = null

    /**
     * A network is skipped if it lacks link properties, capabilities or an interface name, is a
     * VPN, or has no OS index. Every network that is examined ends up in the diagnostic summary.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: run {
                NetDiag.lastInterfaces = "EMPTY (no ConnectivityManager)"
                return EmptyInterfaceIterator
            }

        val out = mutableListOf<NetworkInterface>()
        val summary = StringBuilder()
        for (network in cm.allNetworks) {
            val lp = cm.getLinkProperties(network) ?: continue
            val caps = cm.getNetworkCapabilities(network) ?: continue
            val name = lp.interfaceName ?: continue
            // VPN networks, including this service's own TUN, are left out so the tunnel is never
            // offered as an underlying interface.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            val idx = interfaceIndex(name)
            // An index of 0 means the lookup failed. Such an interface is noted in the summary,
            // e.g. "rmnet0#0(skip:no-index)", but not returned.
            if (idx <= 0) {
                summary.append("$name#0(skip:no-index) ")
                continue
            }

            val nif = NetworkInterface()
            nif.name = name
            nif.index = idx
            // libbox interface types: 0 = Wi-Fi, 1 = cellular, 2 = ethernet, 3 = other
            nif.type = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                else -> 3
            }
            // LinkProperties reports 0 when the MTU is unknown, and 1500 is used instead.
            nif.mtu = lp.mtu.takeIf { it > 0 } ?: 1500
            // Addresses are passed as "<ip>/<prefix>" strings.
            nif.addresses = StringArray(lp.linkAddresses.mapNotNull { toPrefixOrNull(it) })
            // Link-local IPv6 servers carry a scope suffix, which is stripped: "fe80::1%wlan0"
            // becomes "fe80::1".
            nif.dnsServer = StringArray(
                lp.dnsServers.mapNotNull { it.hostAddress?.substringBefore('%') }
            )
            // Flags are fixed rather than read from the kernel. Every listed interface is marked
            // up, running and multicast, and only "lo" also gets loopback.
            var flags = OsConstants.IFF_UP or OsConstants.IFF_RUNNING or OsConstants.IFF_MULTICAST
            if (name == "lo") flags = flags or OsConstants.IFF_LOOPBACK
            nif.flags = flags
            // A network counts as metered unless it has NOT_METERED.
            nif.metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)

            out += nif
            summary.append("$name#$idx(${nif.type}) ")
        }
        // For example, one Wi-Fi interface with index 30 gives "count=1: wlan0#30(0)". trim()
        // drops the trailing space.
        NetDiag.lastInterfaces =
            ((if (out.isEmpty()) "EMPTY " else "count=${out.size}: ") +
                summary.toString()).trim()
        return InterfaceArray(out.iterator())
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        DefaultNetworkMonitor.setListener(listener)
    }

    /**
     * Clears the listener regardless of which listener is passed.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        DefaultNetworkMonitor.setListener(null)
    }

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun systemCertificates(): StringIterator = EmptyStringIterator

    override fun underNetworkExtension(): Boolean = false

    override fun includeAllNetworks(): Boolean = false

    private inline fun walk(iter: RoutePrefixIterator, block: (RoutePrefix) -> Unit) {
        while (iter.hasNext()) block(iter.next())
    }

    private inline fun walk(iter: StringIterator, block: (String) -> Unit) {
        while (iter.hasNext()) block(iter.next())
    }

    /**
     * len() reports the total size, not the remaining count, and iteration is one-shot.
     */
    private class StringArray(private val items: List<String>) : StringIterator {
        private val iter = items.iterator()
        override fun len(): Int = items.size
        override fun hasNext(): Boolean = iter.hasNext()
        override fun next(): String = iter.next()
    }

    /**
     * Wraps a single-pass iterator, so libbox can walk the list only once.
     */
    private class InterfaceArray(private val iterator: Iterator<NetworkInterface>) :
        NetworkInterfaceIterator {
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): NetworkInterface = iterator.next()
    }

    private object EmptyInterfaceIterator : NetworkInterfaceIterator {
        override fun hasNext(): Boolean = false
        override fun next(): NetworkInterface = throw NoSuchElementException()
    }

    private object EmptyStringIterator : StringIterator {
        override fun len(): Int = 0
        override fun hasNext(): Boolean = false
        override fun next(): String = throw NoSuchElementException()
    }

    /**
     * Tries if_nametoindex first (API 26 and later), then java.net.NetworkInterface. Any failure
     * yields 0, which getInterfaces treats as missing.
     */
    private fun interfaceIndex(name: String): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val byOs = runCatching { Os.if_nametoindex(name) }.getOrNull() ?: 0
            if (byOs > 0) return byOs
        }
        return runCatching { java.net.NetworkInterface.getByName(name)?.index ?: 0 }
            .getOrDefault(0)
    }

    private fun toPrefixOrNull(link: LinkAddress): String? {
        val addr = link.address ?: return null
        if (link.prefixLength < 0) return null
        if (addr is Inet6Address) {
            if (link.prefixLength > 128) return null
            // Rebuilding the address from its raw bytes drops the scope id, so "fe80::1%wlan0"
            // with prefix 64 gives "fe80::1/64".
            val v6 = runCatching { Inet6Address.getByAddress(addr.address).hostAddress }
                .getOrNull() ?: return null
            val stripped = v6.substringBefore('%')
            return if (stripped.isBlank()) null else "$stripped/${link.prefixLength}"
        }
        if (link.prefixLength > 32) return null
        val v4 = addr.hostAddress ?: return null
        val stripped = v4.substringBefore('%')
        return if (stripped.isBlank()) null else "$stripped/${link.prefixLength}"
    }

    private companion object {
        private const val TAG = "DevbyVpn/box"
    }
}
