/*
 * Robolectric tests that run DevbyVpnService for real against PanelRule's panel. They store an
 * activation fetched from the panel, send start and stop intents, and wait for VpnState to reach
 * the expected status. Before each test, a proxy IVpnManager is registered that records the
 * VpnConfig the engine establishes and hands back a temp-file descriptor as the TUN; both are kept
 * in companion fields for the assertions. ShadowBuilder sends the Builder's string address methods
 * to the InetAddress overloads. The tests then inspect the recorded TUN settings, the engine's
 * rewritten config and the interface it binds.
 */
package dev.carapp.vpn.vpn

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.IVpnManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import com.android.internal.net.VpnConfig
import dev.carapp.vpn.PanelRule
import dev.carapp.vpn.net.PanelApi
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DevbyVpnServiceTest.ShadowBuilder::class])
class DevbyVpnServiceTest {
    /**
     * PanelRule is the only rule here and provides both the panel and the store.
     */
    @get:Rule val panel = PanelRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var service: ServiceController<DevbyVpnService>

    /** Robolectric lacks InetAddress.parseNumericAddress; the Builder's String forms go to its InetAddress forms. */
    @Implements(VpnService.Builder::class)
    class ShadowBuilder {
        @RealObject lateinit var real: VpnService.Builder

        // getByName on a numeric literal parses it without a DNS lookup.
        @Implementation fun addAddress(address: String, prefix: Int): VpnService.Builder =
            real.addAddress(InetAddress.getByName(address), prefix)

        @Implementation fun addRoute(address: String, prefix: Int): VpnService.Builder =
            real.addRoute(InetAddress.getByName(address), prefix)
    }

    @Before fun vpnManager() {
        ShadowServiceManager.addBinderService(
            Context.VPN_MANAGEMENT_SERVICE, IVpnManager::class.java,
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IVpnManager::class.java)) { _, method, args ->
                if (method.name != "establishVpn") return@newProxyInstance null
                tunConfig = args[0] as VpnConfig
                ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
                    .also { tun = it }
            } as IVpnManager,
        )
    }

    private fun send(start: Boolean, expect: Status) {
        if (start) DevbyVpnService.start(app) else DevbyVpnService.stop(app)
        val intent = shadowOf(app).nextStartedService
        // The service is created once, from the first intent, and then reused, so a stop reaches
        // the same instance as the start before it.
        if (!::service.isInitialized) service = Robolectric.buildService(DevbyVpnService::class.java, intent).create()
        service.withIntent(intent).startCommand(0, 1)
        val until = System.currentTimeMillis() + 10_000
        // connect and disconnect run on the service's own coroutine thread, so the test polls
        // VpnState every 20 ms for up to 10 s.
        while (VpnState.status.value != expect && System.currentTimeMillis() < until) Thread.sleep(20)
        // The last error is passed as the assertion message, so a failed start shows its reason.
        assertEquals(VpnState.lastError.value, expect, VpnState.status.value)
    }

    private fun activate() = runBlocking {
        panel.store.saveActivation(PanelRule.TOKEN, PanelApi.fetch(PanelRule.TOKEN).configJson)
    }

    /**
     * Parses the config string the running engine was built with, after the rule-set and routing
     * rewrites.
     */
    private fun engineConfig() = JSONObject(service.get().box!!.config)

    @Test fun connectBuildsTheTunFromTheStoredConfigWithCachedRulesets() {
        activate()
        send(start = true, expect = Status.Connected)

        // Checked on the VpnConfig that the proxy captured when the TUN was established.
        assertEquals(9000, tunConfig.mtu)
        assertTrue(tunConfig.addresses.toString(), tunConfig.addresses.any { it.toString() == "172.19.0.1/30" })
        assertTrue(tun.fileDescriptor.valid())
        assertTrue(RulesetCache.localPath(app, "youtube").exists())
        // The first rule-set in the route is youtube, now of type local and pointing at the cached
        // file.
        val youtube = engineConfig().getJSONObject("route").getJSONArray("rule_set").getJSONObject(0)
        assertEquals("local", youtube.getString("type"))
        assertEquals(RulesetCache.localPath(app, "youtube").absolutePath, youtube.getString("path"))
    }

    @Test fun disconnectClosesTheTun() {
        activate()
        send(start = true, expect = Status.Connected)
        send(start = false, expect = Status.Disconnected)

        // After disconnect, the descriptor the proxy handed out is closed and box is cleared.
        assertFalse(tun.fileDescriptor.valid())
        assertEquals(null, service.get().box)
    }

    @Test fun connectWithoutConfigFailsAsNotConfigured() {
        // No activate call is made, so the store is empty and connect stops at the missing config.
        send(start = true, expect = Status.Error)
        assertEquals(VpnErrorHint.notConfigured().title, VpnState.lastError.value)
    }

    @Test fun globalModeSendsUnmatchedTrafficToTheFirstEdge() {
        activate()
        send(start = true, expect = Status.Connected)
        // Selective mode keeps the panel's final, "direct". After global is saved, the next start
        // sends unmatched traffic to edge-de, the first edge.
        assertEquals("direct", engineConfig().getJSONObject("route").getString("final"))
        send(start = false, expect = Status.Disconnected)

        runBlocking { panel.store.saveRoutingMode("global") }
        send(start = true, expect = Status.Connected)
        assertEquals("edge-de", engineConfig().getJSONObject("route").getString("final"))
        send(start = false, expect = Status.Disconnected)
    }

    @Test fun aPhysicalNetworkThatComesUpWhileTheTunnelIsUpIsBound() {
        activate()
        send(start = true, expect = Status.Connected)

        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val wifi = ShadowNetwork.newInstance(7)
        // A network with internet, not-VPN and Wi-Fi capabilities on interface lo. Idling the main
        // looper delivers the callback, after which the engine's default interface is lo.
        cm.setLinkProperties(wifi, LinkProperties().apply { interfaceName = "lo" })
        cm.setNetworkCapabilities(
            wifi,
            NetworkCapabilities.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build(),
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("lo", service.get().box!!.defaultInterface)
    }

    companion object {
        /**
         * Set by the IVpnManager proxy. Because they are lateinit, reading them before any TUN has
         * been established throws.
         */
        lateinit var tunConfig: VpnConfig
        lateinit var tun: ParcelFileDescriptor
    }
}
