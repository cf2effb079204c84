// STAND-IN for sing-box's libbox Android binding (a native engine no registry serves). It does the
// plain part of the engine's start from its config (the TUN, the default-interface monitor, the
// interface list) and moves no traffic.
package io.nekohasekai.libbox

import org.json.JSONArray
import org.json.JSONObject

/** The TUN as the config's `tun` inbound asks for it. */
class TunOptions(
    val mtu: Int,
    val autoRoute: Boolean,
    private val addresses: List<String>,
    private val routeAddresses: List<String>,
    private val routeExcludeAddresses: List<String>,
    private val includePackages: List<String>,
    private val excludePackages: List<String>,
) {
    val inet4Address get() = prefixes(addresses, v6 = false)
    val inet6Address get() = prefixes(addresses, v6 = true)
    val inet4RouteAddress get() = prefixes(routeAddresses, v6 = false)
    val inet6RouteAddress get() = prefixes(routeAddresses, v6 = true)
    val inet4RouteExcludeAddress get() = prefixes(routeExcludeAddresses, v6 = false)
    val inet6RouteExcludeAddress get() = prefixes(routeExcludeAddresses, v6 = true)
    val includePackage get() = strings(includePackages)
    val excludePackage get() = strings(excludePackages)
    /** The engine answers DNS inside the tunnel itself, so no server address is handed out. */
    val dnsServerAddress = StringBox(null)

    private fun prefixes(cidrs: List<String>, v6: Boolean): RoutePrefixIterator {
        val it = cidrs.filter { it.contains(':') == v6 }
            .map { RoutePrefix(it.substringBefore('/'), it.substringAfter('/', if (v6) "128" else "32").toInt()) }
            .iterator()
        return object : RoutePrefixIterator {
            override fun hasNext() = it.hasNext()
            override fun next() = it.next()
        }
    }

    private fun strings(items: List<String>): StringIterator {
        val it = items.iterator()
        return object : StringIterator {
            override fun len() = items.size
            override fun hasNext() = it.hasNext()
            override fun next() = it.next()
        }
    }
}

/** One engine run: [start] opens the TUN and starts monitoring, [close] stops monitoring. */
class BoxService(val config: String, private val platform: PlatformInterface) {
    /** The default interface the platform last reported, "" when none. */
    @Volatile var defaultInterface: String = ""
        private set

    private val listener = object : InterfaceUpdateListener {
        override fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean) {
            defaultInterface = interfaceName
        }
    }

    fun start() {
        val inbounds = JSONObject(config).optJSONArray("inbounds") ?: JSONArray()
        // A config with no tun inbound makes start throw in this stub, while sing-box starts such
        // a config and simply opens no TUN.
        val tun = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }.firstOrNull { it.optString("type") == "tun" }
            ?: error("config has no tun inbound")
        platform.openTun(
            TunOptions(
                mtu = tun.optInt("mtu", 9000),
                autoRoute = tun.optBoolean("auto_route"),
                addresses = tun.list("address"),
                routeAddresses = tun.list("route_address"),
                routeExcludeAddresses = tun.list("route_exclude_address"),
                includePackages = tun.list("include_package"),
                excludePackages = tun.list("exclude_package"),
            )
        )
        platform.startDefaultInterfaceMonitor(listener)
        val interfaces = platform.getInterfaces()
        while (interfaces.hasNext()) interfaces.next()
    }

    /**
     * Here close only detaches the interface listener, while sing-box's close also shuts the TUN
     * and its other inbounds and outbounds.
     */
    fun close() {
        platform.closeDefaultInterfaceMonitor(listener)
    }

    /** A sing-box list field: a JSON array, or a single string. */
    private fun JSONObject.list(key: String): List<String> {
        val v = opt(key) ?: return emptyList()
        if (v !is JSONArray) return listOf(v.toString())
        return (0 until v.length()).map { v.getString(it) }
    }
}
