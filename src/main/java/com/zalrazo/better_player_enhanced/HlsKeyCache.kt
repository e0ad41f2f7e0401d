/*
 * Stores and fetches 16-byte HLS keys in the segment cache, and wraps media sources so they read
 * through that same cache. key builds the cache key for both paths, so a key stored by write is
 * found later by read. handle runs read or write on one background thread and answers on the main
 * thread.
 */
package com.zalrazo.better_player_enhanced

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executors

object HlsKeyCache {
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    // Cache key ignores the host and the auth_key parameter, so rotating tokens map to the same entry.
    internal fun key(scope: String, url: String): String {
        val uri = Uri.parse(url)
        // Only the encoded path and the remaining query are kept, sorted by name, so
        // "/k.key?b=2&auth_key=x&a=1" and "/k.key?a=1&b=2" give the same key.
        val normalized = Uri.Builder().encodedPath(uri.encodedPath ?: "")
        uri.queryParameterNames
            .filter { it != "auth_key" }
            .sorted()
            .forEach { name -> uri.getQueryParameters(name).forEach { normalized.appendQueryParameter(name, it) } }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$scope\u0000${normalized.build()}".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "key-v2:$digest"
    }

    /**
     * If building the caching source throws, the upstream is returned as is and reads go uncached.
     * FLAG_IGNORE_CACHE_ON_ERROR falls back to the upstream after a cache error.
     */
    fun source(context: Context, scope: String, upstream: DataSource): DataSource = try {
        CacheDataSource.Factory()
            .setCache(HlsSegmentCache.getOrCreate(context.applicationContext))
            .setCacheKeyFactory { key(scope, it.uri.toString()) }
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR or CacheDataSource.FLAG_BLOCK_ON_CACHE)
            .setUpstreamDataSourceFactory { upstream }
            .createDataSource()
    } catch (_: Exception) {
        upstream
    }

    @Throws(IOException::class)
    internal fun read(context: Context, scope: String, uri: String): ByteArray? =
        transfer(context, scope, uri, null)

    @Throws(IOException::class)
    internal fun write(context: Context, scope: String, uri: String, bytes: ByteArray) {
        require(bytes.size == 16)
        checkNotNull(transfer(context, scope, uri, bytes))
    }

    // Reads a 16-byte key through the cache; when input is given it is written into the cache on the way.
    @Throws(IOException::class)
    private fun transfer(context: Context, scope: String, uri: String, input: ByteArray?): ByteArray? {
        // This check sits outside the try below, so an empty scope reaches the caller as an
        // exception rather than as null.
        require(scope.isNotEmpty())
        val fixedKey = key(scope, uri)
        val factory = CacheDataSource.Factory()
            .setCache(HlsSegmentCache.getOrCreate(context.applicationContext))
            .setCacheKeyFactory { fixedKey }
            .setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE)
        // In read mode no upstream is set, so a cache miss cannot be filled, the open fails and
        // null is returned.
        if (input != null) factory.setUpstreamDataSourceFactory { ByteArrayDataSource(input) }
        val source = factory.createDataSource()
        return try {
            source.open(DataSpec.Builder().setUri(uri).build())
            val output = ByteArrayOutputStream(16)
            // The extra byte reveals entries longer than a key. With a 20-byte entry, the first
            // read returns up to 17 bytes, the loop stops and the size check rejects it.
            val buffer = ByteArray(17)
            while (output.size() <= 16) {
                val count = source.read(buffer, 0, buffer.size)
                if (count == -1) break
                output.write(buffer, 0, count)
            }
            output.toByteArray().takeIf { it.size == 16 }
        } catch (_: Exception) {
            null
        } finally {
            source.close()
        }
    }

    fun handle(context: Context, call: MethodCall, result: MethodChannel.Result, write: Boolean) {
        // The single worker runs calls one at a time, in order and off the main thread. Replies
        // are posted back to the main looper.
        worker.execute {
            try {
                val scope = call.argument<String>("scope").orEmpty()
                val uri = call.argument<String>("url").orEmpty()
                val value = if (write) {
                    // A missing bytes argument becomes an empty array, which fails the size check
                    // and is reported as key_cache_failed.
                    write(context, scope, uri, call.argument<ByteArray>("bytes") ?: ByteArray(0))
                    null
                } else read(context, scope, uri)
                main.post { result.success(value) }
            } catch (_: Exception) {
                main.post { result.error("key_cache_failed", "Key cache unavailable", null) }
            }
        }
    }
}
