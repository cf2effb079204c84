/*
 * Polls a JSON manifest in the background, decides whether it names a newer build than this APK,
 * and publishes the matching APK URL through a StateFlow. Constructing the class is enough to
 * start polling on a private IO scope: one check after three seconds, then one every hour. Only
 * check() writes the shared _available flow. UI code observes that flow and passes its value back
 * as the target of installUpdate. installUpdate then either opens the unknown-sources settings
 * page or enqueues the download with DownloadManager, never both.
 */
package dev.carapp.vpn.vpn

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import dev.carapp.vpn.BuildConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * In-process update checker. Polls the manifest hourly on .IO; on a newer
 * build it picks the per-ABI APK URL (via Build.SUPPORTED_ABIS) and exposes
 * it as a StateFlow so the UI can offer the update.
 *
 * The actual download is delegated to DownloadManager in installUpdate()
 * below.
 */
class UpdateChecker(private val ctx: Context) {

    /**
     * Currently available update, or null when the local build is current.
     * Recomputed on every successful poll.
     */
    data class Available(val version: String, val build: String, val apkUrl: String)

    /**
     * Only check() writes this; outside code sees just the read-only view below.
     */
    private val _available = MutableStateFlow<Available?>(null)
    val available: StateFlow<Available?> = _available.asStateFlow()

    /**
     * One client serves every poll; a stalled server fails the call after 10 s connecting or 15 s
     * waiting on a read, and check() catches the exception.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; nothing in this class
     * cancels it, so the loop runs as long as the process does.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // First check after a short delay, then hourly.
        scope.launch {
            delay(3_000)
            check()
            while (true) {
                // 60 × 60 × 1000 = 3,600,000 ms, which is one hour; the L makes the product a
                // Long.
                delay(60L * 60 * 1000)
                check()
            }
        }
    }

    suspend fun check() {
        try {
            // The blocking execute() runs on IO, so check() can be awaited from any dispatcher.
            val manifest = withContext(Dispatchers.IO) {
                val req = Request.Builder().url(MANIFEST_URL).build()
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext null
                    resp.body?.string()
                }
            } ?: return

            val obj = JSONObject(manifest)
            val remoteBuild = obj.optString("build")
            val remoteVersion = obj.optString("version")
            // The comparison is lexicographic: with equal-length stamps "0012" beats "0011". A
            // missing build, or one that is not greater, clears any earlier offer.
            if (remoteBuild.isEmpty() || remoteBuild <= LOCAL_BUILD) {
                _available.value = null
                return
            }
            // If there is no apks object or no usable URL, the method returns without touching
            // _available.
            val apks = obj.optJSONObject("apks") ?: return
            val url = apkUrlForCurrentAbi(apks) ?: return
            _available.value = Available(remoteVersion, remoteBuild, url)
            Log.i(TAG, "update available: $remoteVersion ($remoteBuild) → $url")
        } catch (t: Throwable) {
            // Network errors, malformed JSON and anything else end this check with only a log
            // line, so the hourly loop keeps running.
            Log.w(TAG, "check failed: $t")
        }
    }

    private fun apkUrlForCurrentAbi(apks: JSONObject): String? {
        // SUPPORTED_ABIS lists ABIs in the device's order of preference, so the first key with a
        // non-blank value wins, e.g. arm64-v8a before armeabi-v7a.
        for (abi in Build.SUPPORTED_ABIS) {
            val v = apks.optString(abi)
            if (v.isNotBlank()) return v
        }
        // Fall back to any APK if we don't carry an ABI-specific build.
        val keys = apks.keys()
        // The fallback takes the first key in the object's iteration order, even if that key's
        // value is blank.
        return if (keys.hasNext()) apks.optString(keys.next()) else null
    }

    /**
     * Hand the new APK to the system downloader. If the app may not yet
     * request package installs, open the settings screen to grant it
     * instead.
     */
    fun installUpdate(activity: Activity, target: Available) {
        // Android 8+ requires REQUEST_INSTALL_PACKAGES; ensure allowed or
        // tell the user to grant it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !ctx.packageManager.canRequestPackageInstalls()
        ) {
            // Opens this app's own entry in the install-sources settings; NEW_TASK is needed
            // because the application Context, not the Activity, starts it.
            val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setData(Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)
            return
        }
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Putting the build stamp in the name keeps the files from different builds apart.
        val fname = "SampleVpn-update-${target.build}.apk"
        val req = DownloadManager.Request(Uri.parse(target.apkUrl))
            .setTitle("SampleVpn ${target.version}")
            .setDescription("Downloading update…")
            .setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, fname)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setMimeType("application/vnd.android.package-archive")
        // The returned download id is discarded, so completion shows only through the system
        // notification.
        dm.enqueue(req)
    }

    companion object {
        private const val TAG = "SampleVpn/update"
        /**
         * The getter runs on every access, so each poll re-reads the carapp.server system property
         * and uses the built-in host when it is unset.
         */
        private val MANIFEST_URL: String
            get() = System.getProperty("carapp.server", "https://updates.example") + "/app/android-appcast.json"
        // Build stamp of this APK; manifest builds are compared against it
        // as strings.
        private const val LOCAL_BUILD = BuildConfig.BUILD_TIMESTAMP
    }
}
