/*
 * Downloads an HLS resource into the segment cache in the background, bounded by a byte budget, a
 * 20-second watchdog and cancellation by id. start validates the request and registers a Job in
 * the shared map that cancel also uses. It then runs the copy on one executor thread, so tasks run
 * one after another. Each task posts its status and byte counts once, on the main thread.
 */
package com.zalrazo.better_player_enhanced

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object HlsPrecache {
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * cancel and the clearing of thread in start both lock the Job, so an interrupt cannot reach
     * the executor thread after the task has let go of it.
     */
    private class Job { val cancelled = AtomicBoolean(false); @Volatile var thread: Thread? = null; @Synchronized fun cancel() { cancelled.set(true); thread?.interrupt() } }
    private val jobs = ConcurrentHashMap<String, Job>()
    private val main = Handler(Looper.getMainLooper())

    fun cancel(id: String) { jobs[id]?.cancel() }

    fun start(context: Context, call: MethodCall, result: MethodChannel.Result) {
        val id = call.argument<String>("id").orEmpty()
        val scope = call.argument<String>("scope").orEmpty()
        val url = call.argument<String>("url").orEmpty()
        val uri = Uri.parse(url)
        // The default budget is 32 MiB (33,554,432 bytes). A budget of zero ends with
        // budgetReached before any read, unless the length is zero.
        val maxBytes = call.argument<Number>("maxBytes")?.toLong() ?: (32L * 1024 * 1024)
        if (id.isEmpty() || scope.isEmpty() || uri.scheme !in listOf("http", "https") || maxBytes < 0) {
            result.error("invalid_precache", "Invalid resource or budget", null); return
        }
        val job = Job()
        // An id is rejected while a task with it is still registered. It is freed in the finally
        // below.
        if (jobs.putIfAbsent(id, job) != null) {
            result.error("duplicate_precache", "Duplicate task id", null); return
        }
        val headers = call.argument<Map<String, String>>("headers") ?: emptyMap()
        executor.execute {
            job.thread = Thread.currentThread()
            // Watchdog: a task that runs too long is cancelled.
            val watchdog = Runnable { job.cancel() }
            main.postDelayed(watchdog, 20_000L)
            val traffic = HlsSegmentTraffic()
            val http = DefaultHttpDataSource.Factory().setConnectTimeoutMs(8000).setReadTimeoutMs(8000)
                .setDefaultRequestProperties(headers).setContentTypePredicate { type ->
                    type.lowercase(Locale.ROOT).let { !it.startsWith("text/") && !it.contains("json") }
                }
                .setTransferListener(traffic)
            val source = HlsSegmentCache.factory(context, scope, http, traffic)?.createDataSource()
            var status = "cancelled"
            try {
                if (source == null) throw IllegalStateException("Cache unavailable")
                if (!job.cancelled.get()) {
                    val length = source.open(DataSpec.Builder().setUri(uri).build())
                    val buffer = ByteArray(8192)
                    var total = 0L
                    var outcome = "failed"
                    while (!job.cancelled.get()) {
                        outcome = "complete"
                        if (length != -1L && total == length) break
                        val upstream = traffic.snapshot()["upstreamBytes"] ?: 0L
                        // The budget is charged against upstreamBytes, not total, and each read
                        // asks for at most what remains. With maxBytes 10000 and 8192 already
                        // counted, the next read asks for 1808.
                        val remaining = maxBytes - upstream
                        if (remaining <= 0) { outcome = "budgetReached"; break }
                        val count = source.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                        if (count == -1) break
                        total += count
                    }
                    if (!job.cancelled.get()) status = outcome
                }
            } catch (_: Exception) {
                // An interrupt from cancel can surface as an exception, which is reported as
                // cancelled.
                status = if (job.cancelled.get()) "cancelled" else "failed"
            } finally {
                try { source?.close() } catch (_: Exception) {}
                main.removeCallbacks(watchdog)
                // Clearing any leftover interrupt keeps the next task on this shared thread from
                // starting interrupted.
                synchronized(job) { job.thread = null }; jobs.remove(id); Thread.interrupted()
            }
            val values = mapOf("status" to status, "downloadedBytes" to (traffic.snapshot()["upstreamBytes"] ?: 0L), "cachedBytes" to (traffic.snapshot()["cacheBytes"] ?: 0L))
            main.post { result.success(values) }
        }
    }
}
