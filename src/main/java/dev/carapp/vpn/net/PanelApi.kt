/*
 * Talks to the VPN panel over HTTP. activate posts a code and device id, reads a subscription link
 * from the JSON reply, takes the token from it and passes it to fetch. fetch downloads the config
 * and wraps it with the edges, ruleset tags and expiry header parsed from it. Both request paths
 * share one OkHttpClient. They turn transport failures and non-2xx replies into PanelError with a
 * Russian user message built by translate. BASE_URL is a getter, so the system property is read
 * again on every request.
 */
package dev.carapp.vpn.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * HTTP-клиент к API панели: активация кода и выгрузка подписки.
 *
 * Все «человекочитаемые» ошибки строятся здесь и передаются в [PanelError.message].
 */
object PanelApi {

    /** The `carapp.server` system property, when set, points the app at another panel. */
    val BASE_URL: String get() = System.getProperty("carapp.server", "https://vpnpanel.example")

    /**
     * region is derived from tag by parseEdges, not sent by the server: tag "edge-fra" gives
     * region "FRA".
     */
    data class Edge(val tag: String, val host: String, val region: String)

    /**
     * configJson is the whole raw response body of fetch, and token is the value that body was
     * requested with.
     */
    data class Subscription(
        val configJson: String,
        val token: String,
        val edges: List<Edge>,
        /** Теги ruleset'ов из `route.rule_set`. */
        val rulesetNames: List<String>,
        /** Сырой хедер `X-Subscription-Expires-At` или null. */
        val expiresAt: String?,
    )

    /**
     * One client serves every request from this object, each bounded by a 15 s connect and 20 s
     * read timeout.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * POST `/api/activate` → `{"subscription_url":"…/sub/TOKEN[?…]"}`,
     * затем GET по токену из этой ссылки. Возвращает готовую [Subscription].
     */
    @Throws(PanelError::class, IOException::class, JSONException::class)
    fun activate(code: String, deviceId: String): Subscription {
        val body = JSONObject().apply {
            put("code", code)
            put("device_id", deviceId)
        }
        val req = Request.Builder()
            .url("$BASE_URL/api/activate")
            .header("User-Agent", "VPNbyDev-Android/1.0")
            .post(body.toString().toRequestBody(JSON_MIME))
            .build()
        // call throws for any non-2xx status, so only a success body reaches the JSON parsing
        // below.
        val raw = call(req, genericPrefix = "Не удалось активировать подписку")

        // A success body that is not a JSON object becomes a PanelError instead of a
        // JSONException.
        val sub = runCatching { JSONObject(raw) }.getOrElse {
            throw PanelError("Сервер вернул неожиданный ответ.")
        }
        val url = sub.optString("subscription_url")
        if (url.isBlank()) throw PanelError("Сервер не выдал ссылку на подписку.")
        val token = tokenFrom(url)
        if (token.isBlank()) throw PanelError("Сервер вернул ссылку без токена.")
        // The second request is the one whose errors can carry code and subscriptionGone.
        return fetch(token)
    }

    /**
     * Токен из `…/sub/TOKEN` или `…/sub/TOKEN?…`. Строка без `/` — сам токен; ссылка без `/sub/`
     * даёт пустую строку.
     */
    fun tokenFrom(input: String): String {
        val t = input.trim()
        val afterSub = t.substringAfterLast("/sub/", if ('/' in t) "" else t)
        return afterSub.substringBefore("?").trim()
    }

    /**
     * GET `/sub/{TOKEN}`. 410, или 404 с упоминанием токена в ответе →
     * [PanelError.subscriptionGone].
     */
    @Throws(PanelError::class, IOException::class)
    fun fetch(token: String): Subscription {
        val req = Request.Builder()
            .url("$BASE_URL/sub/$token")
            .header("User-Agent", "VPNbyDev-Android/1.0")
            .build()
        val resp = try {
            http.newCall(req).execute()
        } catch (e: IOException) {
            throw PanelError("Нет связи с сервером. Проверь интернет и попробуй ещё раз.")
        }
        // use closes the response on both the throwing and the returning path.
        resp.use { r ->
            val body = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                // A 404 counts as gone only when the body mentions "token" in any case; other 404s
                // stay ordinary errors.
                val gone = r.code == 410 || (r.code == 404 && body.contains("token", ignoreCase = true))
                throw PanelError(
                    translate(r.code, body, genericPrefix = "Не удалось получить подписку"),
                    code = r.code,
                    subscriptionGone = gone,
                )
            }
            // A 2xx reply with a blank body is rejected before any parsing, so Subscription never
            // holds an empty config.
            if (body.isBlank()) throw PanelError("Пустой ответ от сервера.")
            return Subscription(
                configJson = body,
                token = token,
                edges = parseEdges(body),
                rulesetNames = parseRulesets(body),
                expiresAt = r.header("X-Subscription-Expires-At"),
            )
        }
    }

    /**
     * Unlike fetch, errors from here carry neither the HTTP code nor a gone flag.
     */
    @Throws(PanelError::class, IOException::class)
    private fun call(req: Request, genericPrefix: String): String {
        val resp = try {
            http.newCall(req).execute()
        } catch (e: IOException) {
            throw PanelError("Нет связи с сервером. Проверь интернет и попробуй ещё раз.")
        }
        resp.use { r ->
            val body = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw PanelError(translate(r.code, body, genericPrefix))
            return body
        }
    }

    /**
     * Текст ошибки для пользователя: `detail` из ответа (строка или первый `msg` списка),
     * иначе формулировка по HTTP-коду.
     */
    private fun translate(code: Int, body: String, genericPrefix: String): String {
        fun detail(): String? {
            // A body that is not JSON, or has no detail, gives null, which falls through to the
            // status-code texts.
            val d = runCatching { JSONObject(body).opt("detail") }.getOrNull()
            return when (d) {
                is String -> d.takeIf { it.isNotBlank() }
                is JSONArray -> if (d.length() > 0) {
                    // A validation-style body {"detail":[{"msg":"bad code"}]} gives "bad code". A
                    // first element that is not an object gives null.
                    runCatching { d.getJSONObject(0).optString("msg") }.getOrNull()
                        ?.takeIf { it.isNotBlank() }
                } else null
                else -> null
            }
        }
        detail()?.let { return it }
        // These texts apply to both activate and fetch failures. Any code not listed gives the
        // caller's prefix plus a period, like "Не удалось получить подписку.".
        return when (code) {
            404 -> "Код не найден или уже использован."
            409 -> "Этот код уже активирован на другом устройстве."
            403 -> "Подписка приостановлена. Напиши в поддержку."
            in 500..599 -> "Сервер сейчас недоступен. Попробуй чуть позже."
            else -> "$genericPrefix."
        }
    }

    /** Outbound'ы типа `vless` с непустым `server` → список [Edge]. */
    internal fun parseEdges(configJson: String): List<Edge> = runCatching {
        val root = JSONObject(configJson)
        // Missing outbounds gives an empty list, and malformed JSON anywhere is caught by
        // getOrDefault with the same result.
        val outbounds = root.optJSONArray("outbounds") ?: return emptyList()
        buildList {
            for (i in 0 until outbounds.length()) {
                val ob = outbounds.optJSONObject(i) ?: continue
                if (ob.optString("type") != "vless") continue
                val host = ob.optString("server")
                if (host.isBlank()) continue
                val tag = ob.optString("tag")
                // The region is the last dash segment uppercased. A tag without dashes becomes the
                // whole tag uppercased, and an empty tag gives "".
                add(Edge(tag, host, tag.split("-").lastOrNull()?.uppercase() ?: "—"))
            }
        }
    }.getOrDefault(emptyList())

    /** Непустые теги ruleset'ов из `route.rule_set`. */
    internal fun parseRulesets(configJson: String): List<String> = runCatching {
        val root = JSONObject(configJson)
        // A missing route object or rule_set array yields an empty list, as does unparsable JSON
        // via getOrDefault.
        val ruleSet = root.optJSONObject("route")?.optJSONArray("rule_set") ?: return emptyList()
        buildList {
            for (i in 0 until ruleSet.length()) {
                val rs = ruleSet.optJSONObject(i) ?: continue
                val tag = rs.optString("tag")
                if (tag.isNotBlank()) add(tag)
            }
        }
    }.getOrDefault(emptyList())

    private val JSON_MIME = "application/json; charset=utf-8".toMediaType()
}
