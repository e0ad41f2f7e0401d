/*
 * Counts the bytes of one transfer. Network reads reported through TransferListener add to
 * upstreamBytes, and cache hits reported by CacheDataSource add to cacheBytes. Both counters are
 * atomic, so the callbacks can run on other threads while snapshot reads the two totals into a
 * map.
 */
package com.zalrazo.better_player_enhanced

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSource

import java.util.concurrent.atomic.AtomicLong

class HlsSegmentTraffic : TransferListener, CacheDataSource.EventListener {
    private val upstreamBytes = AtomicLong()
    private val cacheBytes = AtomicLong()

    fun snapshot() = mapOf("upstreamBytes" to upstreamBytes.get(), "cacheBytes" to cacheBytes.get())

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        // Transfers with isNetwork false are skipped here, because cache hits arrive through
        // onCachedBytesRead instead.
        if (isNetwork) upstreamBytes.addAndGet(bytesTransferred.toLong())
    }

    override fun onCachedBytesRead(cacheSizeBytes: Long, cachedBytesRead: Long) {
        cacheBytes.addAndGet(cachedBytesRead)
    }
}
