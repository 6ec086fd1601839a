/*
 * The start: Robolectric stands in for Android and this launcher plays the Flutter Dart side.
 * It launches MainActivity (with -Duri=... as the launch intent's data), then runs the calls file
 * named by -Dcalls=..., one call a line: "<channel> <method> [JSON arguments]", "back", or
 * "intent <uri>". It prints each reply, each event on flutter/one_click_login_events and each
 * call the app makes to Dart.
 */
package com.calvilix.shufa

import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val launchUri = System.getProperty("uri")
        val launchIntent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        if (!launchUri.isNullOrBlank()) launchIntent.data = Uri.parse(launchUri)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launchIntent).create()
        val messenger = controller.get().flutterEngine.dartExecutor.binaryMessenger
        for (channel in listOf("flutter/openinstall_wakeup", "flutter/back", "flutter/payment_back")) {
            messenger.setDartHandler(channel) { call, result ->
                println("app -> dart $channel ${call.method} ${call.arguments}")
                result.notImplemented()
            }
        }
        messenger.listen("flutter/one_click_login_events", null, EventChannel.EventSink { println("event $it") })
        controller.start().resume()
        val activity = controller.get()
        println("MainActivity started")
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val parts = line.split(" ", limit = 3)
            when (parts[0]) {
                "back" -> {
                    activity.onBackPressedDispatcher.onBackPressed()
                    println("finishing ${activity.isFinishing}")
                }
                "intent" -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(parts[1])))
                else -> messenger.callApp(parts[0], parts[1], parts.getOrNull(2)?.let { toValue(JSONObject(it)) }, Printer())
            }
            ShadowLooper.idleMainLooper()
        }
    }

    private fun toValue(json: Any?): Any? = when (json) {
        is JSONObject -> json.keys().asSequence().associateWith { toValue(json.get(it)) }
        is JSONArray -> (0 until json.length()).map { toValue(json.get(it)) }
        JSONObject.NULL -> null
        else -> json
    }

    private class Printer : MethodChannel.Result {
        override fun success(result: Any?) = println("reply $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("error $errorCode $errorMessage")
        override fun notImplemented() = println("notImplemented")
    }
}
