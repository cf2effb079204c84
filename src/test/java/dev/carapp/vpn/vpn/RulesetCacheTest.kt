/*
 * Checks RulesetCache against a MockWebServer standing in for the rule-set server, whose base URL
 * reaches the cache through the carapp.server system property. The first test covers when refresh
 * downloads and what a failed download leaves behind. The second covers how
 * rewriteRemoteRulesetsToLocal turns remote rule_set entries into local ones.
 */
package dev.carapp.vpn.vpn

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesetCacheTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test fun onlyStaleCopiesAreFetchedAndHttpErrorsKeepTheOldOne() {
        // Deleting the cached file first makes the first refresh a real download, whatever earlier
        // runs left on disk.
        val file = RulesetCache.localPath(ctx, "news").apply { delete() }
        MockWebServer().use { cdn ->
            System.setProperty("carapp.server", cdn.url("/").toString().trimEnd('/'))
            cdn.enqueue(MockResponse().setBody("v1"))
            RulesetCache.refresh(ctx, listOf("news"))
            assertEquals("/rulesets/news.srs", cdn.takeRequest().path)
            RulesetCache.refresh(ctx, listOf("news"))
            // A copy that was just written counts as fresh, so the second refresh sends nothing
            // and the request count stays at one.
            assertEquals(1, cdn.requestCount)

            // Backdating the file by five minutes (300 000 ms) makes it stale. The queued 500 then
            // shows that a failed download keeps the old v1 body.
            file.setLastModified(System.currentTimeMillis() - 300_000)
            cdn.enqueue(MockResponse().setResponseCode(500))
            RulesetCache.refresh(ctx, listOf("news"))
            assertEquals(2, cdn.requestCount)
            assertEquals("v1", file.readText())
        }
        System.clearProperty("carapp.server")
    }

    @Test fun onlyCachedRemoteRulesetsBecomeLocal() {
        RulesetCache.localPath(ctx, "news").writeText("srs")
        RulesetCache.localPath(ctx, "games").delete()
        // games is remote but has no cached file, so it must stay remote while news, which has
        // one, is rewritten.
        val config = """{"route":{"rule_set":[
            {"type":"remote","tag":"news","url":"u","download_detour":"direct","update_interval":"1d"},
            {"type":"remote","tag":"games","url":"u"}]}}"""
        val sets = JSONObject(RulesetCache.rewriteRemoteRulesetsToLocal(ctx, config))
            .getJSONObject("route").getJSONArray("rule_set")
        assertEquals("local", sets.getJSONObject(0).getString("type"))
        // Besides its type turning local, the rewritten entry loses its url.
        assertFalse(sets.getJSONObject(0).has("url"))
        assertEquals("remote", sets.getJSONObject(1).getString("type"))

        val uncached = """{"route":{"rule_set":[{"type":"remote","tag":"games"}]}}"""
        // assertSame requires the very same String object back when no entry has a cached file,
        // not merely equal text.
        assertSame(uncached, RulesetCache.rewriteRemoteRulesetsToLocal(ctx, uncached))
    }
}
