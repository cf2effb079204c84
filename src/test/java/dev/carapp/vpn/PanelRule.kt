/*
 * A JUnit rule that resets the world before each UI or service test and shuts the panel down
 * afterwards. Tests change the subscription mid-run through sample, for example its expiry or
 * revoked flag, and read the app's persisted state through store. In a RuleChain it must be the
 * outer rule, so this reset happens before the activity or service starts.
 */
package dev.carapp.vpn

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import dev.carapp.vpn.data.Store
import dev.carapp.vpn.vpn.DefaultNetworkMonitor
import dev.carapp.vpn.vpn.Status
import dev.carapp.vpn.vpn.VpnState
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.util.ReflectionHelpers
import stubs.panel.PanelStandIn

/**
 * A fresh panel stand-in holding one sample subscription (code [CODE], token [TOKEN]), an empty
 * store, a disconnected VPN and a stopped network monitor, before the app starts.
 */
class PanelRule : ExternalResource() {
    lateinit var panel: PanelStandIn
    lateinit var sample: PanelStandIn.Subscription
    /**
     * A getter, so each access builds a Store on the current test's Application rather than
     * keeping one from an earlier test.
     */
    val store get() = Store(ApplicationProvider.getApplicationContext())

    override fun before() {
        panel = PanelStandIn().start()
        sample = panel.add(
            PanelStandIn.Subscription(
                token = TOKEN,
                edges = linkedMapOf("edge-de" to "de.edges.example", "edge-nl" to "nl.edges.example"),
                rulesets = listOf("youtube", "ipcheck", "discord"),
                expiresAt = Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS),
            ),
            code = CODE,
        )
        // Clearing the store removes any token and routing mode left by an earlier test, so the
        // app opens on the activation screen.
        runBlocking { store.clear() }
        VpnState.set(Status.Disconnected)
        DefaultNetworkMonitor.stop()
        // Robolectric gives each test a new Application; lifecycle would keep the first one's factory.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    }

    override fun after() = panel.shutdown()

    companion object {
        const val CODE = "K7Q2MX"
        const val TOKEN = "sample0token0f3c9a7d21"
    }
}
