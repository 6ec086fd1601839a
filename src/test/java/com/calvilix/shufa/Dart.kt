package com.calvilix.shufa

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** A reply to a Dart-side call, as the tests read it. */
class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    var notImplemented = false

    override fun success(result: Any?) { answered = true; value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answered = true; code = errorCode; message = errorMessage }
    override fun notImplemented() { answered = true; notImplemented = true }
}

fun launch(uri: String? = null): ActivityController<MainActivity> = Robolectric.buildActivity(
    MainActivity::class.java,
    Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).setData(uri?.let(Uri::parse))
).setup()

val MainActivity.messenger: BinaryMessenger get() = flutterEngine.dartExecutor.binaryMessenger

/** Calls the app from the Dart side, then runs what the main looper holds. */
fun MainActivity.call(channel: String, method: String, args: Any? = null): Reply {
    val reply = Reply()
    messenger.callApp(channel, method, args, reply)
    ShadowLooper.idleMainLooper()
    return reply
}

/** The Dart side answers the app's calls on a channel with a fixed reply, and records them. */
fun MainActivity.answer(channel: String, reply: (MethodChannel.Result) -> Unit): MutableList<MethodCall> {
    val calls = mutableListOf<MethodCall>()
    messenger.setDartHandler(channel) { call, result -> calls += call; reply(result) }
    return calls
}

/** Installs a stand-in WeChat app that the real SDK accepts, reporting the given open SDK version. */
fun installWeChat(openSdkVersion: Int) {
    val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
        .apply { isAccessible = true }.get(null) as String
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
        packageName = "com.tencent.mm"
        @Suppress("DEPRECATION")
        signatures = arrayOf(Signature(signature))
        applicationInfo = ApplicationInfo().apply {
            packageName = "com.tencent.mm"
            metaData = Bundle().apply { putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", openSdkVersion) }
        }
    })
}

/** The view and every view below it. */
fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } } ?: emptyList())
