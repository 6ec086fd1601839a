/*
 * Launches MainActivity under Robolectric and calls each platform channel the way Dart would,
 * using call for requests and answer for handlers on the Dart side. Before some calls a test
 * changes the environment: system properties, a secure setting, a zip placed at the APK sourceDir,
 * an installed WeChat package, or a content provider. It then checks replies, log lines, started
 * intents or window state. The back tests install Dart handlers on flutter/back and
 * flutter/payment_back to see when a press is consumed, passed on, or ends the activity.
 */
package com.calvilix.shufa

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ActivityInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.Settings
import android.view.View
import androidx.core.view.WindowCompat
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The two query parameters, channelCode and bindData, are expected back as a map wherever a
     * wake-up is reported.
     */
    private val wakeUpLink = "https://app.example/open?channelCode=spring&bindData=abc"

    @Test
    fun startRegistersEveryChannelAndReadsTheLaunchWakeUp() {
        // Launching with the link as intent data leaves it as pending params, before any Dart
        // handler exists to receive a wake-up.
        val activity = launch(wakeUpLink).get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        assertTrue(activity.onBackPressedDispatcher.hasEnabledCallbacks())
        assertEquals(mapOf("channelCode" to "spring", "bindData" to "abc"),
            activity.call("flutter/openinstall", "getPendingParams").value)
        // Each channel gets one method that needs no arguments. Every call must be answered
        // without notImplemented or an error code, which shows that startup registered every
        // channel.
        val calls = mapOf(
            "flutter/status_bar" to "getAndroidSDKVersion", "flutter/other" to "getAndroidId",
            "flutter/orientation" to "setAuto", "flutter/umeng" to "getChannel",
            "flutter/appconvert" to "init", "moqgq.app/wechat_customer_service" to "isWeChatInstalled",
            "moqgq.app/wechat_share" to "isWeChatInstalled", "flutter/one_click_login" to "clearLoginState",
            "flutter/payment_back" to "exitPayment")
        // The channel name is the assertion message, so a failure names the channel that broke.
        for ((channel, method) in calls) {
            val reply = activity.call(channel, method)
            assertTrue(channel, reply.answered && !reply.notImplemented && reply.code == null)
        }
    }

    @Test
    fun statusBarSwitchesBetweenDarkAndLight() {
        val activity = launch().get()
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // Dark mode gives a black navigation bar and a dark appearance. Light mode gives a white
        // navigation bar, a transparent status bar and a light appearance on both bars.
        assertEquals(35, activity.call("flutter/status_bar", "getAndroidSDKVersion").value)
        activity.call("flutter/status_bar", "setDarkStatusBar")
        assertEquals(Color.BLACK, activity.window.navigationBarColor)
        assertFalse(controller.isAppearanceLightStatusBars)
        activity.call("flutter/status_bar", "setLightStatusBar")
        assertEquals(Color.WHITE, activity.window.navigationBarColor)
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        assertTrue(controller.isAppearanceLightStatusBars && controller.isAppearanceLightNavigationBars)
    }

    @Test
    fun harmonyVersionComesFromTheFirstNonBlankPropertyAndItsLeadingNumber() {
        val activity = launch().get()
        // With neither property set, both calls answer null.
        assertNull(activity.call("flutter/other", "getHarmonyOsVersion").value)
        assertNull(activity.call("flutter/other", "getHarmonyOsMajorVersion").value)
        // A first property that is only a space counts as blank, so the second property gives
        // 11.0.0 and its leading number 11.
        ShadowSystemProperties.override("hw_sc.build.os.version", " ")
        ShadowSystemProperties.override("ro.comp.hl.product.os.version", "11.0.0")
        assertEquals("11.0.0", activity.call("flutter/other", "getHarmonyOsVersion").value)
        assertEquals(11, activity.call("flutter/other", "getHarmonyOsMajorVersion").value)
        // A non-blank first property now takes over. In 100.1 and 0.9 the leading numbers 100 and
        // 0 are rejected, and v3.0 has no leading number, so each major version is null.
        for (outside in listOf("100.1", "0.9", "v3.0")) {
            ShadowSystemProperties.override("hw_sc.build.os.version", outside)
            assertNull(outside, activity.call("flutter/other", "getHarmonyOsMajorVersion").value)
        }
    }

    @Test
    fun androidIdIsEmptyWhenTheDeviceHasNone() {
        val activity = launch().get()
        // An empty ANDROID_ID comes back as an empty string, not null.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "")
        assertEquals("", activity.call("flutter/other", "getAndroidId").value)
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals("a1b2", activity.call("flutter/other", "getAndroidId").value)
    }

    @Test
    fun orientationFollowsDart() {
        val activity = launch().get()
        // Landscape fixes the orientation, and auto gives it back to the system as unspecified.
        activity.call("flutter/orientation", "setLandscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        activity.call("flutter/orientation", "setAuto")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun umengStartsWithTheApksChannelOrDefault() {
        val activity = launch().get()
        // The APK is read from sourceDir, so pointing that at a written zip sets the channel. The
        // first channel entry in the zip wins, here xiaomi ahead of huawei.
        activity.applicationInfo.sourceDir = File.createTempFile("xiaomi", ".apk")
            .apply { zip(this, "META-INF/MANIFEST.MF", "META-INF/channel_xiaomi", "META-INF/channel_huawei") }.path
        assertEquals("xiaomi", activity.call("flutter/umeng", "getChannel").value)
        activity.call("flutter/umeng", "initUmeng")
        // initUmeng starts Umeng with the channel that getChannel reads.
        assertEquals("xiaomi", UMConfigure.sChannel)
        // Umeng starts once a process: forget that start.
        UMConfigure.isInit = false
        // preInitComplete is private, so it is cleared by reflection so that the second initUmeng
        // starts Umeng again.
        UMConfigure::class.java.getDeclaredField("preInitComplete").apply { isAccessible = true }.set(null, false)
        activity.applicationInfo.sourceDir = File.createTempFile("plain", ".apk").apply { zip(this) }.path
        // With no channel entry, getChannel answers null and Umeng starts with default.
        assertNull(activity.call("flutter/umeng", "getChannel").value)
        activity.call("flutter/umeng", "initUmeng")
        assertEquals("default", UMConfigure.sChannel)
    }

    /**
     * Each zip starts with a classes.dex entry and then holds empty entries under the given names.
     * No bytes go into any entry.
     */
    private fun zip(file: File, vararg entries: String) = ZipOutputStream(file.outputStream()).use { out ->
        out.putNextEntry(ZipEntry("classes.dex"))
        entries.forEach { out.putNextEntry(ZipEntry(it)) }
    }

    @Test
    fun openInstallSendsWakeUpsAndKeepsTheLatestOnce() {
        val controller = launch()
        val activity = controller.get()
        // The Dart side answers each onWakeUp with success, and every call is recorded.
        val wakeUps = activity.answer("flutter/openinstall_wakeup") { it.success(null) }
        controller.newIntent(android.content.Intent().setData(android.net.Uri.parse(wakeUpLink)))
        // An intent without data sends nothing, so exactly one onWakeUp arrives.
        controller.newIntent(android.content.Intent())
        assertEquals(listOf("onWakeUp"), wakeUps.map { it.method })
        assertEquals(mapOf("channelCode" to "spring", "bindData" to "abc"), wakeUps[0].arguments)
        // The wake-up is also kept as pending params. They are handed out once, and the next
        // request answers null.
        assertEquals(wakeUps[0].arguments, activity.call("flutter/openinstall", "getPendingParams").value)
        assertNull(activity.call("flutter/openinstall", "getPendingParams").value)
        assertEquals(true, activity.call("flutter/openinstall", "init").value)
        assertEquals(true, activity.call("flutter/openinstall", "reportRegister").value)
        // Install params carry exactly channelCode and bindData.
        val install = activity.call("flutter/openinstall", "getInstallParams").value as Map<*, *>
        assertEquals(setOf("channelCode", "bindData"), install.keys)
    }

    @Test
    fun appConvertReportsTheGivenValuesOrTheDefaults() {
        val activity = launch().get()
        assertEquals(true, activity.call("flutter/appconvert", "init").value)
        // Each report writes one AppConvert log line. The amount 9.99 shows as 9, and a purchase
        // with no arguments shows an empty product name and amount 0.
        activity.call("flutter/appconvert", "reportRegister", mapOf("registerMethod" to "wechat"))
        activity.call("flutter/appconvert", "reportPurchase", mapOf("amount" to 9.99, "productName" to "VIP"))
        activity.call("flutter/appconvert", "reportPurchase", emptyMap<String, Any>())
        val reports = ShadowLog.getLogsForTag("AppConvert").map { it.msg }
        assertTrue(reports.toString(), reports.containsAll(listOf("register wechat true",
            "purchase vip VIP  1 wechat ¥ true 9", "purchase vip   1 wechat ¥ true 0")))
    }

    @Test
    fun customerServiceAnswersByArgumentsInstallAndVersion() {
        val activity = launch().get()
        val args = mapOf("appId" to "wx1", "corpId" to "corp", "url" to "https://work.example/kf")
        // Without url the call fails with INVALID_ARGUMENT. With all three arguments but no WeChat
        // installed, it answers false.
        assertEquals("INVALID_ARGUMENT", activity.call("moqgq.app/wechat_customer_service", "openCustomerService",
            args - "url").code)
        assertEquals(false, activity.call("moqgq.app/wechat_customer_service", "openCustomerService", args).value)
        // With 671090489 WeChat counts as installed but the call answers UNSUPPORTED. With
        // 671090490 the call goes through.
        installWeChat(671090489)
        assertEquals(true, activity.call("moqgq.app/wechat_customer_service", "isWeChatInstalled", mapOf("appId" to "wx1")).value)
        assertEquals("UNSUPPORTED", activity.call("moqgq.app/wechat_customer_service", "openCustomerService", args).code)
        installWeChat(671090490)
        val asked = mutableListOf<String>()
        // The provider records the path and selection args of each query. So the test can see the
        // request reach this authority with appId, corpId and url in that order.
        ShadowContentResolver.registerProviderInternal("com.tencent.mm.sdk.comm.provider", object : ContentProvider() {
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
                asked += uri.path + args!!.toList()
                return MatrixCursor(arrayOf("result"))
            }
            override fun onCreate() = true
            override fun getType(uri: Uri) = null
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        assertEquals(true, activity.call("moqgq.app/wechat_customer_service", "openCustomerService", args).value)
        assertEquals(listOf("/openCustomerServiceChat[wx1, corp, https://work.example/kf]"), asked)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sharesReachWeChatWithSmallThumbnails() {
        val activity = launch().get()
        val image = ByteArrayOutputStream().also {
            // Opaque random pixels keep the 300x300 PNG from compressing well, so the thumbnail
            // has to be shrunk to fit.
            val noise = java.util.Random(1)
            Bitmap.createBitmap(IntArray(300 * 300) { noise.nextInt() or Color.BLACK }, 300, 300, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val page = mapOf("appId" to "wx1", "title" to "Page", "webpageUrl" to "https://app.example/p", "thumbImageBytes" to image)
        // A missing title fails with INVALID_ARGUMENT. With valid arguments but no WeChat
        // installed, the call answers false.
        assertEquals("INVALID_ARGUMENT", activity.call("moqgq.app/wechat_share", "shareWebPage", page - "title").code)
        assertEquals(false, activity.call("moqgq.app/wechat_share", "shareWebPage", page).value)
        installWeChat(0x28000000)
        assertEquals(true, activity.call("moqgq.app/wechat_share", "shareWebPage", page).value)
        val sent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("com.tencent.mm", sent.component?.packageName)
        // The thumbnail sent to WeChat is at most 32 * 1024 bytes, and shareImage below keeps to
        // the same limit.
        assertTrue(sent.getByteArrayExtra("_wxobject_thumbdata")!!.size <= 32 * 1024)
        val picture = mapOf("appId" to "wx1", "imageBytes" to image, "scene" to 1)
        assertEquals(true, activity.call("moqgq.app/wechat_share", "shareImage", picture).value)
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getByteArrayExtra("_wxobject_thumbdata")!!.size <= 32 * 1024)
        // Two bytes that decode to no image make shareImage answer false.
        assertEquals(false, activity.call("moqgq.app/wechat_share", "shareImage", picture + ("imageBytes" to byteArrayOf(1, 2))).value)
    }

    @Test
    fun backAsksFlutterAndClosesWhenNotConsumed() {
        val activity = launch().get()
        // When Dart answers true the press is consumed and the activity stays. When it answers
        // false the activity finishes.
        val backs = activity.answer("flutter/back") { it.success(true) }
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, backs.size)
        assertFalse(activity.isFinishing)
        activity.answer("flutter/back") { it.success(false) }
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun paymentPageInterceptsUnlessDartSaysFalse() {
        val activity = launch().get()
        val backs = activity.answer("flutter/back") { it.success(true) }
        // While payment mode is on, each press first asks flutter/payment_back. Answers of true or
        // null stop the press there, and only false passes it on to flutter/back.
        activity.call("flutter/payment_back", "enterPayment")
        for (answer in listOf(true, null)) {
            activity.answer("flutter/payment_back") { it.success(answer) }
            activity.onBackPressedDispatcher.onBackPressed()
        }
        assertEquals(0, backs.size)
        activity.answer("flutter/payment_back") { it.success(false) }
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, backs.size)
        // After exitPayment, flutter/payment_back is no longer asked and presses go straight to
        // flutter/back.
        activity.call("flutter/payment_back", "exitPayment")
        val asked = activity.answer("flutter/payment_back") { it.success(true) }
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, asked.size)
        assertEquals(2, backs.size)
    }

    @Test
    fun withoutAnAnswerASecondPressWithinTwoSecondsCloses() {
        val activity = launch().get()
        // With no Dart handler on flutter/back, the first press only shows a toast and the second
        // one finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("再次返回将退出APP", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
