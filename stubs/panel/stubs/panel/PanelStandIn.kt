// STAND-IN for the servers this app talks to and that can't be had here: the panel API
// (`POST /api/activate`, `GET /sub/{token}`), the rule-set CDN (`/rulesets/{tag}.srs`) and the
// update appcast (`/app/android-appcast.json`). Every answer is computed from the subscriptions,
// codes and build it holds. [start] points the app at it through the `carapp.server` property.
package stubs.panel

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class PanelStandIn {

    /** [edges] maps an outbound tag ("edge-de") to its host. */
    class Subscription(
        val token: String,
        val edges: Map<String, String>,
        val rulesets: List<String>,
        @Volatile var expiresAt: Instant?,
    ) {
        @Volatile var revoked = false
    }

    private val subscriptions = ConcurrentHashMap<String, Subscription>()
    private val codes = ConcurrentHashMap<String, String>()          // code -> token
    private val devices = ConcurrentHashMap<String, String>()        // code -> the device it is bound to
    private val server = MockWebServer()

    /** The newest build the appcast offers; null serves no appcast. */
    @Volatile var appcast: Pair<String, String>? = null   // version to build

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun add(sub: Subscription, code: String? = null): Subscription {
        subscriptions[sub.token] = sub
        code?.let { codes[it] = sub.token }
        return sub
    }

    fun start(): PanelStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start()
        System.setProperty("carapp.server", url)
        return this
    }

    fun shutdown() {
        System.clearProperty("carapp.server")
        server.shutdown()
    }

    private fun answer(req: RecordedRequest): MockResponse {
        val path = req.requestUrl?.encodedPath.orEmpty()
        return when {
            req.method == "POST" && path == "/api/activate" -> activate(JSONObject(req.body.readUtf8()))
            req.method == "GET" && path.startsWith("/sub/") -> config(path.removePrefix("/sub/"))
            req.method == "GET" && path.startsWith("/rulesets/") && path.endsWith(".srs") ->
                ruleset(path.removePrefix("/rulesets/").removeSuffix(".srs"))
            req.method == "GET" && path == "/app/android-appcast.json" -> appcast()
            else -> json(404, JSONObject().put("error", "not found"))
        }
    }

    private fun activate(body: JSONObject): MockResponse {
        val code = body.optString("code")
        val token = codes[code] ?: return json(404, JSONObject().put("error", "code not found"))
        val device = devices.putIfAbsent(code, body.optString("device_id")) ?: body.optString("device_id")
        if (device != body.optString("device_id")) return json(409, JSONObject().put("error", "bound to another device"))
        return json(200, JSONObject().put("subscription_url", "$url/sub/$token?format=singbox"))
    }

    private fun config(token: String): MockResponse {
        val sub = subscriptions[token] ?: return json(404, JSONObject().put("error", "token not found"))
        if (sub.revoked) return json(410, JSONObject().put("error", "subscription revoked"))
        val firstEdge = sub.edges.keys.firstOrNull() ?: "direct"
        val outbounds = JSONArray()
        sub.edges.forEach { (tag, host) ->
            outbounds.put(
                JSONObject().put("type", "vless").put("tag", tag).put("server", host).put("server_port", 443)
                    .put("uuid", UUID.nameUUIDFromBytes("$token/$tag".toByteArray()).toString())
            )
        }
        outbounds.put(JSONObject().put("type", "direct").put("tag", "direct"))
        val ruleSets = JSONArray()
        sub.rulesets.forEach {
            ruleSets.put(
                JSONObject().put("type", "remote").put("tag", it).put("format", "binary")
                    .put("url", "$url/rulesets/$it.srs").put("download_detour", "direct").put("update_interval", "1d")
            )
        }
        val config = JSONObject()
            .put("inbounds", JSONArray().put(
                JSONObject().put("type", "tun").put("tag", "tun-in").put("mtu", 9000).put("auto_route", true)
                    .put("address", JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
            ))
            .put("outbounds", outbounds)
            .put("route", JSONObject()
                .put("rule_set", ruleSets)
                .put("rules", JSONArray().put(JSONObject().put("rule_set", JSONArray(sub.rulesets)).put("outbound", firstEdge)))
                .put("final", "direct"))
        val resp = json(200, config)
        sub.expiresAt?.let { resp.setHeader("X-Subscription-Expires-At", it.toString()) }
        return resp
    }

    private fun ruleset(tag: String): MockResponse =
        if (subscriptions.values.any { tag in it.rulesets }) MockResponse().setBody(Buffer().writeUtf8("SRS\u0001$tag"))
        else json(404, JSONObject().put("error", "unknown rule-set"))

    private fun appcast(): MockResponse {
        val (version, build) = appcast ?: return json(404, JSONObject().put("error", "no release"))
        val apks = JSONObject()
        listOf("arm64-v8a", "x86_64").forEach { apks.put(it, "$url/app/vpn-$build-$it.apk") }
        return json(200, JSONObject().put("version", version).put("build", build).put("apks", apks))
    }

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
}
