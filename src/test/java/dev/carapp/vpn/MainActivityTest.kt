/*
 * Robolectric UI tests that drive MainActivity end to end against the PanelStandIn from PanelRule.
 * They cover activation by code and by link, input errors, VPN consent and start failures, the
 * settings screen, subscription polling and the update row. The helpers count nodes by text and
 * wait for them, because activation and polling finish off the main thread.
 */
package dev.carapp.vpn

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import dev.carapp.vpn.vpn.DevbyVpnService
import dev.carapp.vpn.vpn.Status
import dev.carapp.vpn.vpn.VpnErrorHint
import dev.carapp.vpn.vpn.VpnState
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class MainActivityTest {
    private val panel = PanelRule()
    private val ui = createAndroidComposeRule<MainActivity>()
    /**
     * Order matters: panel wraps ui. The store is cleared and the panel is running before
     * MainActivity launches, and the panel shuts down only after the activity is gone.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(panel).around(ui)
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun count(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Polls the semantics tree until a node with this text exists, and fails after the given
     * number of seconds.
     */
    private fun shows(text: String, seconds: Long = 10) = ui.waitUntil(seconds * 1000) { count(text) > 0 }

    private fun activate(input: String) {
        // The activation screen has only one editable field, so the node with a set-text action is
        // the code field.
        ui.onNode(hasSetTextAction()).performTextInput(input)
        ui.onNodeWithText("Activate").performClick()
    }

    @Test fun activateWithShortCode() {
        activate(PanelRule.CODE)
        shows("Connect")
        // PanelRule sets the expiry 30 days ahead, and the main screen reads "29 days left".
        shows("29 days left")
        assertEquals(PanelRule.TOKEN, runBlocking { panel.store.token() })
    }

    @Test fun activateWithSubscriptionLink() {
        activate("${panel.panel.url}/sub/${PanelRule.TOKEN}?format=singbox")
        shows("Connect")
        assertEquals(PanelRule.TOKEN, runBlocking { panel.store.token() })
    }

    @Test fun activationInputRules() {
        // An empty code must not activate: after idling, there is still no Connect button.
        ui.onNodeWithText("Activate").performClick()
        ui.waitForIdle()
        assertEquals(0, count("Connect"))

        activate("NOPE42")
        shows("Код не найден или уже использован.")
        ui.onNodeWithText("Dismiss").performClick()

        // A link with nothing after /sub/ is rejected, and the store still holds no token
        // afterwards.
        ui.onNode(hasSetTextAction()).performTextInput("https://panel.example/sub/?x=1")
        ui.onNodeWithText("Activate").performClick()
        shows("Не распознал токен в ссылке.")
        assertEquals(null, runBlocking { panel.store.token() })
    }

    @Test fun connectAsksConsentAndShowsStartFailures() {
        activate(PanelRule.CODE)
        shows("Connect")
        ui.onNodeWithText("Connect").performClick()
        ui.waitForIdle()
        val activity = shadowOf(ui.activity)
        // Cancelling the system consent dialog must show the consent hint and start no service.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        shows(VpnErrorHint.consentDenied().title)
        assertEquals(null, shadowOf(app).nextStartedService)

        // With prepare returning null, consent counts as already given, so Connect starts
        // DevbyVpnService directly.
        ShadowVpnService.setPrepareResult(null)
        ui.onNodeWithText("Connect").performClick()
        assertEquals(DevbyVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Setting Error directly plays the service's failure. Root's effect turns it into the
        // startup-failed hint, with the raw text in its details.
        VpnState.set(Status.Error, "no tun inbound")
        shows(VpnErrorHint.startupFailed("no tun inbound").title)
        ui.onNodeWithText("Details: no tun inbound", substring = true).assertExists()
    }

    @Test fun settingsShowTheSubscriptionKeepTheRoutingModeAndSignOut() {
        activate(PanelRule.CODE)
        shows("Connect")
        ui.onNodeWithContentDescription("Settings").performClick()
        shows("Edges")
        ui.onNodeWithText("2").assertExists()
        ui.onNodeWithText("discord, youtube").assertExists()
        val expiry = panel.sample.expiresAt!!.atZone(ZoneId.systemDefault())
        ui.onNodeWithText(expiry.format(DateTimeFormatter.ofPattern("d MMM yyyy 'at' HH:mm"))).assertExists()
        ui.onNodeWithText("just now").assertExists()

        ui.onNodeWithText("Global").performClick()
        ui.onNodeWithText("Global").assertIsSelected()
        // The mode is saved asynchronously, so the test first waits for the store. A freshly built
        // view model must then load both the metadata and the saved mode.
        ui.waitUntil(5_000) { ui.waitForIdle(); runBlocking { panel.store.routingMode() } == "global" }
        val fresh = VpnViewModel(app)
        ui.waitUntil(5_000) { ui.waitForIdle(); fresh.metadata.value != null && fresh.routingMode.value == "global" }

        // Sign out is scrolled into view before the tap.
        ui.onNodeWithText("Sign out").performScrollTo().performClick()
        shows("activation code")
        assertEquals(null, runBlocking { panel.store.token() })
        activate(PanelRule.CODE)
        shows("Connect")
        ui.onNodeWithContentDescription("Settings").performClick()
        // After sign-out and a new activation the mode is back to Selective, so sign-out also
        // resets the routing mode.
        ui.onNodeWithText("Selective").assertIsSelected()
    }

    @Test fun pollingEndsAnExpiredThenRevokedSubscription() {
        activate(PanelRule.CODE)
        shows("Connect")
        panel.sample.expiresAt = Instant.now().minusSeconds(60)
        // After 31 s of main-looper time, the expired subscription shows the notice while the
        // token stays stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        shows(VpnViewModel.SUBSCRIPTION_EXPIRED_NOTICE)
        assertEquals(PanelRule.TOKEN, runBlocking { panel.store.token() })

        panel.sample.revoked = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // Once the subscription is revoked, the next poll removes the token but keeps the same
        // notice on screen.
        ui.waitUntil(10_000) { ui.waitForIdle(); runBlocking { panel.store.token() } == null }
        shows(VpnViewModel.SUBSCRIPTION_EXPIRED_NOTICE)
    }

    @Test fun updateRowDownloadsOnlyWithInstallPermission() {
        panel.panel.appcast = "1.1.0" to "202612010900"
        activate(PanelRule.CODE)
        shows("Version 1.1.0 is available", seconds = 15)

        ui.onNodeWithText("Update").performClick()
        ui.waitForIdle()
        // Without install permission, the first tap opens the unknown-app-sources setting instead
        // of downloading.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ui.onNodeWithText("Update").performClick()
        ui.waitForIdle()
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        // Exactly one download is queued, and its URL starts with the panel's /app/ path followed
        // by the appcast's build value.
        assertTrue(shadowOf(downloads.getRequest(0)).uri.toString().startsWith("${panel.panel.url}/app/vpn-202612010900-"))
    }
}
