// Stands in for androidx.media3, which no registry here serves: data sources, HTTP included.
package androidx.media3.datasource

import android.net.Uri
import com.google.common.base.Predicate
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

interface DataSource {
    fun open(dataSpec: DataSpec): Long
    fun read(buffer: ByteArray, offset: Int, length: Int): Int
    fun close()

    fun interface Factory { fun createDataSource(): DataSource }
}

class DataSpec(val uri: Uri) {
    class Builder {
        private var uri = Uri.EMPTY
        fun setUri(uriString: String) = setUri(Uri.parse(uriString))
        fun setUri(uri: Uri) = apply { this.uri = uri }
        fun build() = DataSpec(uri)
    }
}

/**
 * Media3's listener also has initializing, start and end callbacks; this one reports bytes only.
 */
interface TransferListener {
    fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int)
}

class ByteArrayDataSource(private val data: ByteArray) : DataSource {
    private var input = data.inputStream()

    /**
     * Always reads from the start, ignoring the spec's position and length, which media3 honours.
     */
    override fun open(dataSpec: DataSpec): Long { input = data.inputStream(); return data.size.toLong() }

    override fun read(buffer: ByteArray, offset: Int, length: Int) = input.read(buffer, offset, length)

    override fun close() {}
}

class DefaultHttpDataSource private constructor(private val factory: Factory) : DataSource {
    private var connection: HttpURLConnection? = null
    private lateinit var dataSpec: DataSpec

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        return with(URL(dataSpec.uri.toString()).openConnection() as HttpURLConnection) {
            connection = this
            factory.settings.forEach { it() }
            if (responseCode !in 200..299) throw IOException("Response code $responseCode")
            if (factory.contentTypePredicate?.apply(contentType) == false) throw IOException("Content type $contentType")
            contentLengthLong
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int) = connection!!.inputStream.read(buffer, offset, length).also {
        if (it > 0) factory.transferListener?.onBytesTransferred(this, dataSpec, true, it)
    }

    override fun close() {
        connection?.disconnect()
    }

    class Factory : DataSource.Factory {
        internal val settings = ArrayList<HttpURLConnection.() -> Unit>()
        internal var contentTypePredicate: Predicate<String>? = null
        internal var transferListener: TransferListener? = null

        fun setConnectTimeoutMs(ms: Int) = apply { settings += { connectTimeout = ms } }
        fun setReadTimeoutMs(ms: Int) = apply { settings += { readTimeout = ms } }
        fun setDefaultRequestProperties(properties: Map<String, String>) = apply { settings += { properties.forEach(::setRequestProperty) } }
        fun setContentTypePredicate(predicate: Predicate<String>?) = apply { contentTypePredicate = predicate }
        fun setTransferListener(listener: TransferListener?) = apply { transferListener = listener }
        override fun createDataSource() = DefaultHttpDataSource(this)
    }
}
