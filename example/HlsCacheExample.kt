/*
 * Drives the HLS cache channel from a JVM test run. The url and scope come from system properties.
 * attach registers the plug-in on a fresh messenger, and each deliver hands a MethodCall straight
 * to the registered handler and blocks on its reply. The calls run in this order: write a 16-byte
 * key, read it back under a changed host with an added auth_key, read it under another scope,
 * start two precaches over one URL, then cancel an id that was never started.
 */
package com.zalrazo.better_player_enhanced

import android.net.Uri
import android.os.Looper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Does the engine's part under Robolectric: attaches the plug-in, delivers calls, prints the replies.
@RunWith(RobolectricTestRunner::class)
class HlsCacheExample {
    @Test
    fun run() {
        val url = System.getProperty("url")
        val scope = System.getProperty("scope")
        // Keys and segments share one cache keyed by scope and URL: the key gets a URL of its own.
        val keyUrl = Uri.parse(url).buildUpon().appendPath("key").build()
        with(attach()) {
            deliver("writeHlsKey", "scope" to scope, "url" to "$keyUrl", "bytes" to ByteArray(16) { it.toByte() })
            // Same scope and path as the write, but with host "other" and an extra auth_key=2
            // query parameter, so the printed reply shows whether the lookup ignores both.
            deliver("readHlsKey", "scope" to scope, "url" to "${keyUrl.buildUpon().encodedAuthority("other").appendQueryParameter("auth_key", "2")}")
            // Same URL under a scope with -other appended, to show whether scope keeps entries
            // apart.
            deliver("readHlsKey", "scope" to "$scope-other", "url" to "$keyUrl")
            deliver("startHlsPrecache", "id" to "first", "scope" to scope, "url" to url)
            // deliver waits for the first reply, so this second id starts only after the first
            // call has answered, over the same scope and URL.
            deliver("startHlsPrecache", "id" to "second", "scope" to scope, "url" to url)
            // The plug-in answers cancel with null whatever the id, so this prints null.
            deliver("cancelHlsPrecache", "id" to "unknown")
        }
    }
}

/**
 * Each call builds a new messenger, so handlers registered by one attach are not seen through
 * another.
 */
fun attach() = BinaryMessenger().also {
    HlsCachePlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), it))
}

// Delivers a call; the function it gives runs the main looper until the reply, prints and returns it.
fun BinaryMessenger.send(method: String, vararg arguments: Pair<String, Any?>): () -> Any? {
    // The Result callbacks fill this list. An error is recorded by its code alone, so a failed
    // call prints and returns just that code.
    val replies = ArrayList<Any?>()
    // The handler is looked up by channel name; getValue throws if attach has not registered it.
    handlers.getValue("better_player_enhanced/hls_cache").onMethodCall(MethodCall(method, mapOf(*arguments)), object : MethodChannel.Result {
        override fun success(result: Any?) { replies += result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += errorCode }
        override fun notImplemented() { replies += "notImplemented" }
    })
    return {
        // Idling the main looper runs whatever has been posted to it, so a reply sent through the
        // main thread can arrive. The loop has no time limit.
        while (replies.isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        // A ByteArray is turned into a list so its bytes print as numbers.
        println("$method -> ${(replies[0] as? ByteArray)?.toList() ?: replies[0]}")
        replies[0]
    }
}

/**
 * Sends and waits in one step. Tests that must act while a call is still running use send and
 * invoke the returned function later.
 */
fun BinaryMessenger.deliver(method: String, vararg arguments: Pair<String, Any?>) = send(method, *arguments)()
