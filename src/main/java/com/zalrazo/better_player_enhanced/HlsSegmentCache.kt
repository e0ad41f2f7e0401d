/*
 * Holds one process-wide SimpleCache in the hls_cache folder under the app's cache dir. It builds
 * CacheDataSource factories over that cache, keyed by HlsKeyCache.key of the scope and the request
 * URI, which read through to the given upstream and report cache reads to the traffic listener.
 */
package com.zalrazo.better_player_enhanced

import android.content.Context

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache

import java.io.File

object HlsSegmentCache {
    private var cache: SimpleCache? = null

    /**
     * Synchronized so that concurrent first calls create only one SimpleCache; media3 refuses a
     * second instance over the same folder.
     */
    @Synchronized
    fun getOrCreate(context: Context) = cache ?: SimpleCache(File(context.cacheDir, "hls_cache"), NoOpCacheEvictor()).also { cache = it }

    /**
     * Any exception while building the factory, including from creating the cache, gives null, so
     * callers must handle a null factory.
     */
    fun factory(context: Context, scope: String, upstream: DataSource.Factory, traffic: HlsSegmentTraffic) = try {
        CacheDataSource.Factory()
            .setCache(getOrCreate(context.applicationContext))
            .setCacheKeyFactory { HlsKeyCache.key(scope, it.uri.toString()) }
            .setUpstreamDataSourceFactory(upstream)
            .setEventListener(traffic)
    } catch (_: Exception) {
        null
    }
}
