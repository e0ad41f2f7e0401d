/*
 * Registers one method channel on attach and routes each incoming call by name. Key reads and
 * writes go to one handler, told apart by a boolean. Precache starts get the result to answer
 * themselves. Cancels reply null at once, whatever the id. onAttachedToEngine must run before any
 * call, because it sets the lateinit context and channel.
 */
package com.zalrazo.better_player_enhanced

import android.content.Context

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class HlsCachePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var context: Context
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "better_player_enhanced/hls_cache")
        channel.setMethodCallHandler(this)
    }

    /**
     * Detaching only unregisters the handler.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) = channel.setMethodCallHandler(null)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) = when (call.method) {
        "readHlsKey" -> HlsKeyCache.handle(context, call, result, false)
        "writeHlsKey" -> HlsKeyCache.handle(context, call, result, true)
        "startHlsPrecache" -> HlsPrecache.start(context, call, result)
        "cancelHlsPrecache" -> { HlsPrecache.cancel(call.argument<String>("id").orEmpty()); result.success(null) }
        else -> result.notImplemented()
    }
}
