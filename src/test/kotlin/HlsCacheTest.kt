/*
 * Exercises the plug-in through the example's messenger helpers, against a local HttpServer on a
 * free port that answers every path with 5000 zero bytes. The query string becomes the
 * Content-Type, so a test picks a media type through the URL. The server also records the X-Token
 * header and releases a latch once a response has begun. JUnit builds a new instance for each
 * test, so each test gets its own messenger, server and latch.
 */
package com.zalrazo.better_player_enhanced

import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec

import com.sun.net.httpserver.HttpServer

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class HlsCacheTest {
    private val messenger = attach()
    /**
     * Bytes 0 through 15.
     */
    private val key = ByteArray(16) { it.toByte() }
    private val started = CountDownLatch(1)
    /**
     * Set on the server's thread and read by the test after the reply.
     */
    private var token: String? = null

    // 5000 bytes of the query's type; /stall trickles them.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            token = exchange.requestHeaders.getFirst("X-Token")
            exchange.responseHeaders.add("Content-Type", exchange.requestURI.query)
            // The length is fixed at 5000, and /404 still sends a body under status 404.
            exchange.sendResponseHeaders(if (path == "/404") 404 else 200, 5000)
            // Released after the headers go out, so an await returns once a download is under way.
            started.countDown()
            exchange.responseBody.use { body ->
                if (path != "/stall") body.write(ByteArray(5000))
                else repeat(1000) { body.write(ByteArray(5)); body.flush(); Thread.sleep(10) }
            }
        }
        start()
    }

    private fun writeKey(url: String, bytes: ByteArray) = messenger.deliver("writeHlsKey", "scope" to "s", "url" to url, "bytes" to bytes)

    private fun readKey(scope: String, url: String) = messenger.deliver("readHlsKey", "scope" to scope, "url" to url)

    private fun precache(id: String, path: String, vararg more: Pair<String, Any>) =
        messenger.send("startHlsPrecache", "id" to id, "scope" to "s", "url" to "http://127.0.0.1:${server.address.port}$path", *more)

    @Test
    fun keyReadsBackUnderItsScopeWhateverTheHostSchemeAuthKeyAndOrder() {
        // Write replies null. The read changes the scheme, host and auth_key and reorders the
        // query, yet is expected to get the key back. Scope t misses with null, while an empty
        // scope and a 15-byte key both fail with key_cache_failed.
        assertEquals(null, writeKey("https://a/b?x=1&auth_key=1&y=2", key))
        assertArrayEquals(key, readKey("s", "http://c/b?y=2&x=1&auth_key=2") as ByteArray)
        assertEquals(null, readKey("t", "https://a/b?x=1&y=2"))
        assertEquals("key_cache_failed", readKey("", "https://a/b?x=1&y=2"))
        assertEquals("key_cache_failed", writeKey("https://a/c", ByteArray(15)))
    }

    @Test
    fun sourceCachesWhatThePlayerRead() {
        // Opens a source over the given upstream, reads up to 64 bytes once and closes it,
        // returning what was read.
        fun play(url: String, upstream: ByteArray) = HlsKeyCache.source(RuntimeEnvironment.getApplication(), "s", ByteArrayDataSource(upstream)).run {
            val buffer = ByteArray(64)
            open(DataSpec.Builder().setUri(url).build())
            buffer.copyOf(read(buffer, 0, 64)).also { close() }
        }
        play("https://a/d?p=1&q=2&auth_key=1", key)
        // The URL differs only in scheme, host, query order and auth_key, so 16 zero bytes
        // upstream must lose to the key that the first play stored.
        assertArrayEquals(key, play("http://b/d?q=2&p=1&auth_key=2", ByteArray(16)))
        // readHlsKey sees the entry that source wrote, with auth_key dropped.
        assertArrayEquals(key, readKey("s", "https://a/d?p=1&q=2") as ByteArray)
    }

    @Test
    fun precacheDownloadsOnceWithTheCallsHeaders() {
        // 5000 bytes come from the network, and the call's headers are expected to reach the
        // server.
        assertEquals("{status=complete, downloadedBytes=5000, cachedBytes=0}", "${precache("f1", "/f?video/mp2t", "headers" to mapOf("X-Token" to "t"))()}")
        assertEquals("t", token)
        // Writing a key under another host for the path just precached is expected to fail.
        assertEquals("key_cache_failed", writeKey("http://a/f?video/mp2t", key))
        // The repeat reads all 5000 bytes from cache and downloads none.
        assertEquals("{status=complete, downloadedBytes=0, cachedBytes=5000}", "${precache("f2", "/f?video/mp2t")()}")
    }

    @Test
    fun cancelStopsARunningPrecacheThatHoldsItsId() {
        // send without invoking, so the reply is collected only after the cancel.
        val reply = precache("g", "/stall?video/mp2t")
        started.await()
        // A second start under an id that is still running is refused.
        assertEquals("duplicate_precache", precache("g", "/stall?video/mp2t")())
        assertEquals(null, messenger.deliver("cancelHlsPrecache", "id" to "g"))
        // The first call's reply now reports cancelled.
        assertEquals("cancelled", (reply() as Map<*, *>)["status"])
    }

    @Test
    fun badCallsAreRefusedAndBadResponsesFail() {
        assertEquals("notImplemented", messenger.deliver("clearHlsCache"))
        // Empty id, empty scope, a non-HTTP scheme and a negative maxBytes are each expected to be
        // refused with invalid_precache.
        for (more in listOf("id" to "", "scope" to "", "url" to "ftp://a/h", "maxBytes" to -1)) {
            assertEquals("invalid_precache", precache("h", "/h", more)())
        }
        // With maxBytes 3000, the 5000-byte response stops at exactly 3000, giving budgetReached.
        assertEquals("{status=budgetReached, downloadedBytes=3000, cachedBytes=0}", "${precache("h", "/h?video/mp2t", "maxBytes" to 3000)()}")
        for (path in listOf("/i?text/plain", "/j?application/json", "/404?video/mp2t")) {
            // The path doubles as the id, so each call is distinct. A text/plain or
            // application/json type, or a 404, fails with both counts at 0.
            assertEquals("{status=failed, downloadedBytes=0, cachedBytes=0}", "${precache(path, path)()}")
        }
    }
}
