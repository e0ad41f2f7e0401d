// Stands in for androidx.media3, which no registry here serves: a cache of one file an entry.
package androidx.media3.datasource.cache

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder

fun interface CacheKeyFactory { fun buildCacheKey(dataSpec: DataSpec): String }

class CacheDataSource private constructor(private val factory: Factory) : DataSource {
    private var key = ""
    private var cached: InputStream? = null
    private var cachedBytesRead = 0L
    private var upstream: DataSource? = null
    private var length = -1L
    private val read = ByteArrayOutputStream()
    private var ended = false

    override fun open(dataSpec: DataSpec): Long {
        key = factory.cacheKeyFactory.buildCacheKey(dataSpec)
        val entry = factory.cache.entry(key)
        if (entry.isFile) return entry.length().also { cached = entry.inputStream() }
        upstream = factory.upstreamDataSourceFactory?.createDataSource() ?: throw IOException("Not cached: $key")
        return upstream!!.open(dataSpec).also { length = it }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int) =
        cached?.read(buffer, offset, length)?.also { if (it > 0) cachedBytesRead += it }
            ?: upstream!!.read(buffer, offset, length).also { if (it == -1) ended = true else read.write(buffer, offset, it) }

    override fun close() {
        cached?.close()
        upstream?.close()
        // Stores an entry only on close after a complete upstream read, while media3 writes to the
        // cache as data is read.
        if (upstream != null && (ended || read.size().toLong() == length)) factory.cache.put(key, read.toByteArray())
        if (cachedBytesRead > 0) factory.eventListener?.onCachedBytesRead(factory.cache.getCacheSpace(), cachedBytesRead)
        cached = null; cachedBytesRead = 0; upstream = null; length = -1; read.reset(); ended = false
    }

    interface EventListener { fun onCachedBytesRead(cacheSizeBytes: Long, cachedBytesRead: Long) }

    class Factory : DataSource.Factory {
        internal lateinit var cache: SimpleCache
        internal lateinit var cacheKeyFactory: CacheKeyFactory
        internal var upstreamDataSourceFactory: DataSource.Factory? = null
        internal var eventListener: EventListener? = null

        fun setCache(cache: SimpleCache) = apply { this.cache = cache }
        fun setCacheKeyFactory(factory: CacheKeyFactory) = apply { cacheKeyFactory = factory }
        /**
         * Flags are ignored here, while media3 honours FLAG_BLOCK_ON_CACHE and
         * FLAG_IGNORE_CACHE_ON_ERROR.
         */
        fun setFlags(flags: Int) = this
        fun setUpstreamDataSourceFactory(factory: DataSource.Factory?) = apply { upstreamDataSourceFactory = factory }
        fun setEventListener(listener: EventListener?) = apply { eventListener = listener }
        override fun createDataSource() = CacheDataSource(this)
    }

    companion object {
        const val FLAG_BLOCK_ON_CACHE = 1
        const val FLAG_IGNORE_CACHE_ON_ERROR = 2
    }
}

class NoOpCacheEvictor

/**
 * Allows several instances over one folder, whereas media3's SimpleCache throws
 * IllegalStateException.
 */
class SimpleCache(private val cacheDir: File, evictor: NoOpCacheEvictor) {
    fun getCacheSpace() = cacheDir.listFiles()?.sumOf { it.length() } ?: 0L

    internal fun entry(key: String) = File(cacheDir, URLEncoder.encode(key, "UTF-8"))

    internal fun put(key: String, bytes: ByteArray) {
        File.createTempFile("entry", null, cacheDir.apply { mkdirs() }).apply { writeBytes(bytes); renameTo(entry(key)) }
    }
}
