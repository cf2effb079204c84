/*
 * JVM tests of PanelApi. Against a PanelStandIn, they check what activation returns and how panel
 * refusals become PanelError messages. Against a MockWebServer with one queued answer, they check
 * how each status code and body maps to a message and to the subscriptionGone flag. PanelApi finds
 * its server through the carapp.server system property: withAnswer sets it, and the last check
 * points it at an unreachable port. error runs a block and returns the PanelError it throws,
 * failing the test otherwise.
 */
package dev.carapp.vpn.net

import java.time.Instant
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import stubs.panel.PanelStandIn

class PanelApiTest {
    /**
     * Each test instance gets its own panel, started here and shut down in stop.
     */
    private val panel = PanelStandIn().start()
    private val sub = panel.add(
        PanelStandIn.Subscription(
            "token-for-panel-api-test", linkedMapOf("edge-de" to "de.edges.example", "nl" to "nl.edges.example"),
            listOf("youtube", "ipcheck"), Instant.parse("2027-01-31T12:00:00Z"),
        ),
        code = "CODE42",
    )

    @After fun stop() = panel.shutdown()

    private fun error(block: () -> Unit): PanelError {
        try { block() } catch (e: PanelError) { return e }
        // The trailing throw only satisfies the non-null return type, because the compiler cannot
        // see that fail never returns.
        fail("no PanelError"); throw AssertionError()
    }

    /** Answers every request with [response] from a MockWebServer of the test's own. */
    private fun withAnswer(response: MockResponse, block: () -> Unit) {
        MockWebServer().use { server ->
            server.enqueue(response)
            System.setProperty("carapp.server", server.url("/").toString().trimEnd('/'))
            block()
        }
    }

    @Test fun activationGivesTheSubscription() {
        val s = PanelApi.activate("CODE42", "device-1")
        assertEquals(sub.token, s.token)
        assertEquals(
            listOf(PanelApi.Edge("edge-de", "de.edges.example", "DE"), PanelApi.Edge("nl", "nl.edges.example", "NL")),
            s.edges,
        )
        assertEquals(listOf("youtube", "ipcheck"), s.rulesetNames)
        assertEquals("2027-01-31T12:00:00Z", s.expiresAt)
    }

    @Test fun panelAnswersBecomeUserTexts() {
        assertEquals("Код не найден или уже использован.", error { PanelApi.activate("NOPE", "device-1") }.message)
        // The first activation takes the code for device-1. A second device then gets a different
        // message from the one for an unknown code.
        PanelApi.activate("CODE42", "device-1")
        assertEquals("Этот код уже активирован на другом устройстве.", error { PanelApi.activate("CODE42", "device-2") }.message)

        // An unknown token and a revoked one (410) both count as subscriptionGone.
        assertTrue(error { PanelApi.fetch("no-such-token") }.subscriptionGone)
        sub.revoked = true
        val gone = error { PanelApi.fetch(sub.token) }
        assertEquals(410, gone.code)
        assertTrue(gone.subscriptionGone)
    }

    @Test fun errorRules() {
        fun answer(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)
        // A JSON detail string becomes the message as is.
        withAnswer(answer(404, """{"detail":"Код истёк"}""")) {
            assertEquals("Код истёк", error { PanelApi.activate("X", "d") }.message)
        }
        // A detail list of validation entries yields the entry's msg.
        withAnswer(answer(422, """{"detail":[{"msg":"Неверный формат"}]}""")) {
            assertEquals("Неверный формат", error { PanelApi.activate("X", "d") }.message)
        }
        withAnswer(answer(403, "")) {
            assertEquals("Подписка приостановлена. Напиши в поддержку.", error { PanelApi.fetch("t") }.message)
        }
        // A 503 with a non-JSON body gets the fixed server-unavailable text, not the body.
        withAnswer(answer(503, "<html>")) {
            assertEquals("Сервер сейчас недоступен. Попробуй чуть позже.", error { PanelApi.activate("X", "d") }.message)
        }
        withAnswer(answer(418, "")) {
            assertEquals("Не удалось получить подписку.", error { PanelApi.fetch("t") }.message)
        }
        // A bare 404 gets the unknown-code text but, unlike fetching an unknown token from the
        // panel, is not marked subscriptionGone.
        withAnswer(answer(404, "not here")) {
            val e = error { PanelApi.fetch("t") }
            assertEquals("Код не найден или уже использован.", e.message)
            assertFalse(e.subscriptionGone)
        }
        // A 200 that is not JSON, and a 200 whose link has nothing after /sub/, each get their own
        // text.
        withAnswer(answer(200, "<html>ok</html>")) {
            assertEquals("Сервер вернул неожиданный ответ.", error { PanelApi.activate("X", "d") }.message)
        }
        withAnswer(answer(200, """{"subscription_url":"https://panel.example/sub/"}""")) {
            assertEquals("Сервер вернул ссылку без токена.", error { PanelApi.activate("X", "d") }.message)
        }
        // Nothing is expected to listen on port 1 here, so the connection fails and maps to the
        // no-connection text.
        System.setProperty("carapp.server", "http://127.0.0.1:1")
        assertEquals("Нет связи с сервером. Проверь интернет и попробуй ещё раз.", error { PanelApi.fetch("t") }.message)
    }
}
