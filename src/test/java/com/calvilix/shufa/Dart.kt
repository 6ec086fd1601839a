package com.calvilix.shufa

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** A Dart-side reply as the tests read it. */
class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    var notImplemented = false

    override fun success(result: Any?) { answered = true; value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answered = true; code = errorCode; message = errorMessage
    }
    override fun notImplemented() { answered = true; notImplemented = true }
}

fun launch(intent: android.content.Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val MainActivity.messenger: BinaryMessenger get() = flutterEngine.dartExecutor.binaryMessenger

/** Calls the app from the Dart side and runs what the main looper holds. */
fun MainActivity.call(channel: String, method: String, args: Any? = null): Reply {
    val reply = Reply()
    messenger.callApp(channel, method, args, reply)
    ShadowLooper.idleMainLooper()
    return reply
}
