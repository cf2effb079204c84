package dev.carapp.vpn.vpn

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-disk cache for sing-box rule-set binaries (`.srs`).
 *
 *   1. [refresh] downloads every rule-set tag whose local copy is missing or
 *      older than `maxAgeSeconds` (~5 minutes by default). Network failures
 *      are tolerated: missing files stay missing.
 *   2. [rewriteRemoteRulesetsToLocal] flips remote rule-set entries → local,
 *      pointing at the cached `.srs`. If a file isn't there yet, the rule-set
 *      is left as-is.
 *
 * Cache lives in `Context.filesDir/rulesets/<tag>.srs`. A fresh download
 * overwrites the existing copy.
 */
object RulesetCache {

  private const val TAG = "DevbyVpn/rulesets"

  private val http = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .build()

  fun dir(ctx: Context): File = File(ctx.filesDir, "rulesets").apply { mkdirs() }

  fun localPath(ctx: Context, tag: String): File = File(dir(ctx), "$tag.srs")

  /**
   * Refresh: for each tag whose cached file is missing or not younger than
   * [maxAgeSeconds], download it. Errors are logged and skipped (the existing
   * on-disk copy, if any, keeps being used).
   */
  fun refresh(ctx: Context, tags: List<String>, maxAgeSeconds: Long = 300L) {
    val dir = dir(ctx)
    val now = System.currentTimeMillis()
    for (tag in tags) {
      val file = File(dir, "$tag.srs")
      // A file is stale once its age reaches the limit, so with the default 300 s a copy exactly
      // 300000 ms old is downloaded again.
      val stale = !file.exists() ||
        (now - file.lastModified()) >= maxAgeSeconds * 1000
      if (!stale) continue
      val url = "${System.getProperty("carapp.server", "https://rulesets-cdn.example")}/rulesets/$tag.srs"
      try {
        val req = Request.Builder().url(url)
          .header("User-Agent", "VPNbyDev-Android/1.0")
          .build()
        http.newCall(req).execute().use { resp ->
          if (!resp.isSuccessful) {
            Log.e(TAG, "$tag: HTTP ${resp.code}")
            // A non-2xx response leaves any existing cached copy in place.
            return@use
          }
          val body = resp.body?.bytes() ?: return@use
          // Write to a temp file first, then move it into place.
          val tmp = File(dir, ".$tag.srs.tmp")
          // If writing throws, the cached file is untouched and the catch below logs it.
          tmp.writeBytes(body)
          tmp.renameTo(file)
          Log.i(TAG, "$tag: cached ${body.size} bytes")
        }
      } catch (e: Throwable) {
        Log.e(TAG, "$tag: $e")
      }
    }
  }

  /**
   * Walks a sing-box config JSON and swaps every `rule_set` entry whose
   * `type == "remote"` AND whose tag is present on disk to `type == "local"`
   * with an absolute `path` — so sing-box skips the network download.
   * Returns the JSON string with patches applied. If no patches apply, the
   * original input is returned untouched.
   */
  fun rewriteRemoteRulesetsToLocal(ctx: Context, configJson: String): String {
    val root = JSONObject(configJson)
    val route = root.optJSONObject("route") ?: return configJson
    val list: JSONArray = route.optJSONArray("rule_set") ?: return configJson
    var changed = false
    for (i in 0 until list.length()) {
      val entry = list.optJSONObject(i) ?: continue
      if (entry.optString("type") != "remote") continue
      val tag = entry.optString("tag")
      val path = localPath(ctx, tag)
      // Without a cached file the entry stays remote, so sing-box fetches it itself.
      if (!path.exists()) continue
      entry.put("type", "local")
      entry.put("path", path.absolutePath)
      // These fields only apply to remote rule-sets, so they are dropped once the entry is local.
      entry.remove("url")
      entry.remove("download_detour")
      entry.remove("update_interval")
      changed = true
    }
    // Unchanged input is returned as-is, keeping its original formatting.
    return if (changed) root.toString() else configJson
  }
}
