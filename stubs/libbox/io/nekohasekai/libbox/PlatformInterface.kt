// STAND-IN for sing-box's libbox Android binding (a native engine no registry serves): only the
// members this app calls, written from its callers. It moves no traffic.
package io.nekohasekai.libbox

/** What the engine asks of the platform: the TUN, the default network, the interface list. */
interface PlatformInterface {
    fun openTun(options: TunOptions): Int
    fun useProcFS(): Boolean
    fun autoDetectInterfaceControl(fd: Int)
    fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner
    fun sendNotification(notification: Notification)
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun clearDNSCache()
    fun readWIFIState(): WIFIState?
    fun getInterfaces(): NetworkInterfaceIterator
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun localDNSTransport(): LocalDNSTransport?
    fun systemCertificates(): StringIterator
    fun underNetworkExtension(): Boolean
    fun includeAllNetworks(): Boolean
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
}

interface StringIterator {
    fun len(): Int
    fun hasNext(): Boolean
    fun next(): String
}

interface RoutePrefixIterator {
    fun hasNext(): Boolean
    fun next(): RoutePrefix
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

class RoutePrefix(private val address: String, private val prefix: Int) {
    fun address(): String = address
    fun prefix(): Int = prefix
}

class StringBox(val value: String?)

class NetworkInterface {
    var name: String = ""
    var index: Int = 0
    var type: Int = 0
    var mtu: Int = 0
    var addresses: StringIterator? = null
    var dnsServer: StringIterator? = null
    var flags: Int = 0
    var metered: Boolean = false
}

/**
 * This class is empty here, while libbox's ConnectionOwner carries the owning user id, user name,
 * process path and Android package name.
 */
class ConnectionOwner

interface Notification

interface WIFIState

interface LocalDNSTransport
