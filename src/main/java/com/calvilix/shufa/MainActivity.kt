/*
 * Hosts the Flutter UI and answers Dart calls on named method channels, all registered in
 * configureFlutterEngine: system bar style, screen orientation, device and OS version info,
 * analytics and attribution SDK setup, WeChat sharing and customer service, and one-click login.
 * Back presses from onBackPressed or the dispatcher callback go to handleBackPress. It asks Dart
 * over the payment or back channel before finishing the task or falling back to a double-press
 * exit. Wake-up data from the listener set in onCreate and onNewIntent is cached in pendingParams
 * and pushed to Dart. backChannel and wakeUpChannel stay null until the engine is configured.
 */
package com.calvilix.shufa

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import android.window.OnBackInvokedCallback
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.commonsdk.UMConfigure
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.zip.ZipFile
import login.ChannelHelper
import login.OneClickLoginHelper

/**
 * The channel handlers and the back-key logic share mutable fields: inPayment, backHandling,
 * pendingParams, wxApi and pendingResult. Handlers read and write them on the main thread, which
 * delivers both platform channel calls and lifecycle callbacks, and no lock guards them.
 */
class MainActivity : FlutterFragmentActivity() {
    // 上次返回按钮被按下的时间戳，用于实现双击返回退出应用功能
    private var lastBackPressTime: Long = 0

    // 微信API接口实例，用于处理微信分享和客服
    private var wxApi: IWXAPI? = null
    
    // 返回键通信通道，用于与Flutter端进行通信
    private var backChannel: MethodChannel? = null
    // 支付页面返回键通信通道
    private var paymentBackChannel: MethodChannel? = null
    // 标识是否在支付页面，用于控制返回键的拦截逻辑
    private var inPayment = false
    // 标识是否正在处理返回键操作，防止重复处理
    private var backHandling = false


    // Android 13+ 返回键拦截回调，用于监听系统级返回键事件
    private var backInvokedCallback: OnBackInvokedCallback? = null
    // 传统返回键拦截回调,用于监听传统返回键事件
    private var backPressedCallback: OnBackPressedCallback? = null

    // OpenInstall 唤醒监听器，用于接收唤醒参数
    private var wakeUpListener: jb.d_2? = null

    // 唤醒通信通道，用于向Flutter传递唤醒参数
    private var wakeUpChannel: MethodChannel? = null
    // 待处理的唤醒参数，用于在Flutter准备好前缓存唤醒数据
    private var pendingParams: Map<String, String>? = null

    // 一键登录帮助类，管理Flutter通道和登录操作
    private var oneClickLoginHandler: OneClickLoginHelper? = null
    // 华为账号服务帮助类，处理华为账号登录
    private var loginHandler: HuaweiLoginHandler? = null
    // 华为账号服务返回结果
    private var pendingResult: MethodChannel.Result? = null

    // Flutter 通道名
    private val statusBarChannelName = "flutter/status_bar"
    /**
     * These names must match the names the Dart side uses exactly; a Dart call on a name with no
     * handler registered here fails as a missing plugin. The wake-up and login event channel names
     * are written inline in configureFlutterEngine instead of being kept here.
     */
    private val orientationChannelName = "flutter/orientation"
    private val umengChannelName = "flutter/umeng"
    private val openInstallChannelName = "flutter/openinstall"
    private val appConvertChannelName = "flutter/appconvert"
    private val otherChannelName = "flutter/other"
    private val backChannelName = "flutter/back"
    private val paymentBackChannelName = "flutter/payment_back"
    private val wechatCustomerServiceChannelName = "moqgq.app/wechat_customer_service"
    private val wechatShareChannelName = "moqgq.app/wechat_share"
    private val oneClickLoginChannelName = "flutter/one_click_login"

    // -------------------- 工具 --------------------

    /** 判断是否是华为设备 */
    private fun isHuaweiDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER
        val brand = Build.BRAND
        return manufacturer.equals("HUAWEI", ignoreCase = true)
                || brand.equals("HUAWEI", ignoreCase = true)
    }

    /** 构建唤醒参数 */
    private fun buildWakeUpData(appData: kb.a_2): Map<String, String> {
        // Null fields become empty strings, so the map sent to Dart always has both keys with
        // non-null String values. For example, a wake-up that has a channel code but no bind data
        // gives bindData = "".
        val channelCode = appData.a ?: ""
        val bindData = appData.b ?: ""
        return mapOf(
            "channelCode" to channelCode,
            "bindData" to bindData
        )
    }

    /**
     * 从版本号字符串中提取主版本号。
     * - 解析 "11.0.0" -> 11
     * - 只取首段开头的数字，结果不在 1..99 范围内时返回 null
     */
    private fun parseMajorVersion(version: String): Int? {
        // Blank input, including whitespace only, returns null before any parsing.
        val trimmed = version.trim()
        if (trimmed.isEmpty()) {
            return null
        }

        // 优先取版本号首段数字，避免 "11.0.0" 被误识别为 110000
        val digitsOnly = trimmed.split('.').firstOrNull()
            ?.takeWhile { character -> character.isDigit() }
            ?: return null
        // Traces: "11.0.0" gives first segment "11" and then 11; "3.1" gives 3; "12beta.1" keeps
        // the leading "12" and gives 12. "v4.0" yields an empty digit run, so toIntOrNull returns
        // null. "0.1" and "100.2" parse, but they fall outside 1..99 and return null.
        val parsed = digitsOnly.toIntOrNull()
        if (parsed != null && parsed in 1..99) {
            return parsed
        }
        return null
    }

    // -------------------- 返回键拦截 --------------------

    /**
     * 使用 OnBackPressedDispatcher 自定义拦截
     */
    private fun registerBackPressedDispatcherInterceptor() {
        // Both configureFlutterEngine and onCreate call this method; the guard keeps exactly one
        // callback instance registered, whichever call comes first.
        if (backPressedCallback != null) {
            return
        }

        Log.d("BackHandler", "registerBackPressedDispatcherInterceptor: 注册 OnBackPressedDispatcher 拦截")
        // The callback is enabled from the start (true). It is tied to this activity's lifecycle
        // through addCallback(this, ...), so the dispatcher drops it when the activity is
        // destroyed.
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Log.d("BackHandler", "OnBackPressedDispatcher 回调被触发")
                handleBackPress()
            }
        }

        onBackPressedDispatcher.addCallback(this, backPressedCallback!!)
    }


    /**
     * 注册原生返回拦截
     */
    private fun registerNativeBackHandler() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d("BackHandler", "registerNativeBackInterceptor: Android 13+ 跳过自定义拦截，交给 FlutterActivity")
            return
        }
        Log.d("BackHandler", "registerNativeBackInterceptor: Android 13 以下，使用 onBackPressed()")
    }

    /**
     * Activity 返回键回调
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super.onBackPressed() is not called, so this path bypasses the dispatcher and the
        // default finish behaviour. The activity finishes only through sendBackToFlutter or
        // handleDoubleBackExit.
        Log.d("BackHandler", "onBackPressed() 被调用（Android 13以下）")
        handleBackPress()
    }

    // -------------------- 状态栏处理 --------------------

    /**
     * 设置深色状态栏（沉浸式 + 图标色切换）
     *
     * 仅控制：
     * 1. 系统栏是否沉浸式（不处理内容 padding）
     * 2. 状态栏 / 导航栏的可读性（深浅色）
     */
    private fun setDarkStatusBarStyle() {
        // SYSTEM_UI_FLAG_VISIBLE is 0, so this assignment clears every legacy flag, including the
        // light-status-bar flag that setLightStatusBarStyle or onCreate set. That is what turns
        // the icons light on releases before R.
        val sdk = Build.VERSION.SDK_INT

        // -------------------------------------------------
        // 1. ⭐ 关闭全屏标记（让系统栏成为独立区域）
        // -------------------------------------------------
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE

        // -------------------------------------------------
        // 2. ⭐ 设置状态栏为透明，导航栏为黑色
        // -------------------------------------------------
        window.statusBarColor = Color.TRANSPARENT
        // The black navigation bar pairs with the light navigation icons requested below; the R+
        // branch writes the same colour again.
        window.navigationBarColor = Color.BLACK

        // -------------------------------------------------
        // 3. ⭐ 深色UI 控制（R+动态控制）
        // -------------------------------------------------
        if (sdk >= Build.VERSION_CODES.R) {

            // From R on, the decor no longer fits system windows, so Flutter content draws behind
            // the transparent status bar. The Dart side has to apply the insets itself.
            WindowCompat.setDecorFitsSystemWindows(window, false)

            // The insets controller decides icon colour on R+; false for both bars means light
            // icons, which suits the dark backgrounds.
            val controller = WindowCompat.getInsetsController(
                window,
                window.decorView
            )

            // 状态栏图标 -> 白色
            controller.isAppearanceLightStatusBars = false

            // 导航栏图标 -> 白色
            if (sdk >= Build.VERSION_CODES.O) {
                controller.isAppearanceLightNavigationBars = false
            }

            // 再次设置导航栏颜色
            window.navigationBarColor = Color.BLACK
        }
    }

    /**
     * 设置浅色状态栏
     */
    private fun setLightStatusBarStyle() {
        // The light-status-bar flag gives dark status icons. The light-navigation flag exists only
        // from O, hence the check before it is ORed in.
        val sdk = Build.VERSION.SDK_INT

        // -------------------------------------------------
        // 1. ⭐ 浅色状态栏图标（Android 8.0+ 同时使用浅色导航栏图标）
        // -------------------------------------------------
        var systemUiFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        if (sdk >= Build.VERSION_CODES.O) {
            systemUiFlags = systemUiFlags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        window.decorView.systemUiVisibility = systemUiFlags

        // -------------------------------------------------
        // 2. ⭐ 设置状态栏为透明，导航栏为白色
        // -------------------------------------------------
        window.statusBarColor = Color.TRANSPARENT
        // The white bar background goes with the dark navigation icons; the R+ branch below writes
        // the same colour again.
        window.navigationBarColor = Color.WHITE

        // -------------------------------------------------
        // 3. ⭐ 深色UI 控制（R+动态控制）
        // -------------------------------------------------
        if (sdk >= Build.VERSION_CODES.R) {

            // Both styles set the same edge-to-edge value here, so switching between them changes
            // icon colours and bar backgrounds but not the layout. Passing true to the controller
            // below asks for dark icons.
            WindowCompat.setDecorFitsSystemWindows(window, false)

            val controller = WindowCompat.getInsetsController(
                window,
                window.decorView
            )

            // 状态栏 -> 深色
            controller.isAppearanceLightStatusBars = true

            // 导航栏图标 -> 深色
            if (sdk >= Build.VERSION_CODES.O) {
                controller.isAppearanceLightNavigationBars = true
            }

            // 背景颜色：
            window.navigationBarColor = Color.WHITE
        }
    }

    /**
     * 启动Activity并等待结果
     */
    fun startActivityWithResult(intent: Intent, result: MethodChannel.Result) {
        // The Result waits in pendingResult and gets its reply only when onActivityResult sees
        // HuaweiLoginHandler.loginRequestCode. A second call before that replaces the stored
        // Result, so only the latest one is kept.
        pendingResult = result
        startActivityForResult(intent, HuaweiLoginHandler.loginRequestCode)
    }

    // -------------------- Flutter 引擎配置 --------------------
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Every channel below is bound to this engine's binaryMessenger. The handlers close over
        // the activity, so they read and write its fields directly.
        super.configureFlutterEngine(flutterEngine)

        // 初始化返回键通道
        Log.d("BackHandler", "configureFlutterEngine: 初始化 BackChannel")
        // Until this assignment backChannel is null, and sendBackToFlutter falls back to the
        // native double-press exit.
        backChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, backChannelName)

        // Wake-ups that arrive before this point are only stored in pendingParams. Dart can still
        // fetch them with getPendingParams on the openinstall channel.
        wakeUpChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "flutter/openinstall_wakeup"
        )

        // 支付页返回键通道
        paymentBackChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, paymentBackChannelName)
        // inPayment is set only here. handleBackPress reads it to decide whether the Dart payment
        // page gets the first say on a back press. Each branch replies exactly once.
        paymentBackChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                // 进入支付页
                "enterPayment" -> {
                    Log.d("PaymentBack", "进入支付页")
                    inPayment = true
                    result.success(null)
                }
                // 退出支付页
                "exitPayment" -> {
                    Log.d("PaymentBack", "退出支付页")
                    inPayment = false
                    result.success(null)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }

        // 注册 OnBackPressedDispatcher 返回拦截
        registerBackPressedDispatcherInterceptor()

        // 状态栏通道
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, statusBarChannelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    // 获取 Android SDK 版本号
                    "getAndroidSDKVersion" -> result.success(Build.VERSION.SDK_INT)
                    // 设置 深色 状态栏
                    "setDarkStatusBar" -> {
                        // Both style methods write to window, which is safe here because platform
                        // channel handlers run on the main thread. The reply carries no value.
                        setDarkStatusBarStyle()
                        result.success(null)
                    }
                    // 设置 浅色 状态栏
                    "setLightStatusBar" -> {
                        setLightStatusBarStyle()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }

        // 设备信息通道
        val otherChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, otherChannelName)
        // getAndroidSDKVersion is answered here too, with the same Build.VERSION.SDK_INT as on the
        // status bar channel, so Dart may use either channel.
        otherChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                // 获取 Android SDK 版本号
                "getAndroidSDKVersion" -> {
                    result.success(Build.VERSION.SDK_INT)
                }
                // 获取 鸿蒙 版本号
                "getHarmonyOsVersion" -> result.success(getHarmonyOsVersion())
                // 获取 鸿蒙 大版本号
                "getHarmonyOsMajorVersion" -> result.success(getHarmonyOsMajorVersion())
                // 获取 Android Id
                "getAndroidId" -> {
                    // ANDROID_ID may come back null or empty, and Dart then gets an empty string
                    // rather than an error. Only an exception while reading produces
                    // ANDROID_ID_ERROR.
                    try {
                        val androidId = Settings.Secure.getString(
                            applicationContext.contentResolver,
                            Settings.Secure.ANDROID_ID
                        )
                        Log.d("DeviceInfoService", "获取Android ID: $androidId")
                        if (androidId != null && androidId.isNotEmpty()) {
                            result.success(androidId)
                        } else {
                            Log.w("DeviceInfoService", "Android ID为空或null")
                            result.success("")
                        }
                    } catch (e: Exception) {
                        Log.e("DeviceInfoService", "获取Android ID异常: ${e.message}", e)
                        result.error("ANDROID_ID_ERROR", "获取Android ID失败: ${e.message}", null)
                    }
                }
                else -> result.notImplemented()
            }
        }

        // 屏幕方向通道
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, orientationChannelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    // 设置 竖向 屏幕方向
                    "setPortrait" -> {
                        // requestedOrientation takes effect at once and replaces the portrait lock
                        // set in onCreate. setAuto hands the choice back to the system
                        // (UNSPECIFIED).
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        result.success(null)
                    }
                    // 设置 横向 屏幕方向
                    "setLandscape" -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        result.success(null)
                    }
                    // 设置 自动 屏幕方向
                    "setAuto" -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        // 友盟通道
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, umengChannelName)
            .setMethodCallHandler { call, result ->
                if (call.method == "initUmeng") {
                    // 动态获取渠道并初始化友盟
                    val channel = ChannelHelper.readChannel(applicationContext)
                    Log.d("UmengChannel", "初始化友盟SDK使用渠道: $channel")
                    // A null channel, an empty one, or the literal text "null" all map to
                    // "default"; for example, readChannel returning "null" gives finalChannel =
                    // "default".
                    val finalChannel = if (channel.isNullOrEmpty() || channel == "null") "default" else channel
                    Log.d("UmengChannel", "最终使用的渠道名: $finalChannel")
                    UMConfigure.init(
                        applicationContext,
                        "YOUR_UMENG_APP_KEY",
                        finalChannel,
                        UMConfigure.DEVICE_TYPE_PHONE,
                        ""
                    )
                    // Umeng logging is switched off after every initUmeng call, because the call
                    // runs the whole init each time.
                    UMConfigure.setLogEnabled(false)
                    result.success(null)
                } else if (call.method == "getChannel") {
                    val channel = ChannelHelper.readChannel(applicationContext)
                    Log.d("UmengChannel", "读取到的渠道名: $channel")
                    try {
                        // The APK scan only logs entries whose names start with META-INF/channel
                        // and does not change the reply, which is always the readChannel value. A
                        // failure to open the APK is logged and then ignored.
                        val zipFile = ZipFile(applicationContext.applicationInfo.sourceDir)
                        val entries = zipFile.entries()
                        while (entries.hasMoreElements()) {
                            val entry = entries.nextElement()
                            if (entry.name.startsWith("META-INF/channel")) {
                                Log.d("UmengChannel", "找到渠道文件: ${entry.name}")
                            }
                        }
                        zipFile.close()
                    } catch (e: Exception) {
                        Log.e("UmengChannel", "读取 META-INF 失败: $e")
                    }
                    result.success(channel)
                } else {
                    result.notImplemented()
                }
            }

        // OpenInstall通道
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, openInstallChannelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    // 初始化 OpenInstall
                    "init" -> {
                        try {
                            Log.d("OpenInstall", "开始初始化OpenInstall SDK")
                            // Any exception during initialisation reaches Dart as false rather
                            // than as a channel error, so Dart must check the Boolean.
                            ib.c_2.m(application)
                            Log.d("OpenInstall", "OpenInstall SDK初始化成功")
                            result.success(true)
                        } catch (e: Exception) {
                            Log.e("OpenInstall", "OpenInstall SDK初始化失败: ${e.message}", e)
                            result.success(false)
                        }
                    }
                    // 获取 OpenInstall 安装参数
                    "getInstallParams" -> {
                        try {
                            // The reply is sent from the callback, not before this branch returns.
                            // Only an exception thrown while registering the callback answers null
                            // right away.
                            ib.c_2.c(object : jb.a_2() {
                                override fun b(appData: kb.a_2) {
                                    result.success(buildWakeUpData(appData))
                                }
                            })
                        } catch (e: Exception) {
                            Log.e("OpenInstall", "获取安装参数失败: ${e.message}", e)
                            result.success(null)
                        }
                    }
                    // 上报 OpenInstall 注册量
                    "reportRegister" -> {
                        try {
                            Log.d("OpenInstall", "开始上报注册量")
                            // Same convention as init: true after a normal return, false after an
                            // exception.
                            ib.c_2.u()
                            Log.d("OpenInstall", "注册量上报成功")
                            result.success(true)
                        } catch (e: Exception) {
                            Log.e("OpenInstall", "注册量上报失败: ${e.message}", e)
                            result.success(false)
                        }
                    }
                    // 获取 OpenInstall 待处理参数
                    "getPendingParams" -> {
                        // Read-and-clear: the first call after a wake-up gets the map, and any
                        // later call gets null until handleWakeUp stores a new one. The same map
                        // may already have reached Dart through onWakeUp.
                        val previous = pendingParams
                        pendingParams = null
                        result.success(previous)
                    }
                    else -> result.notImplemented()
                }
            }

        // AppConvert通道
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, appConvertChannelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    // 初始化 AppConvert
                    "init" -> {
                        try {
                            Log.d("AppConvert", "开始初始化AppConvert SDK")
                            // Any exception while building the config or during the init call
                            // replies false; the activity itself is the third argument to the init
                            // call.
                            val config = pa.a_2()
                            config.i(true)
                            config.m(true)
                            config.p(true)
                            config.n(true)
                            na.a_2.e.g(applicationContext, config, this)
                            Log.d("AppConvert", "AppConvert SDK初始化成功")
                            result.success(true)
                        } catch (e: Exception) {
                            Log.e("AppConvert", "AppConvert SDK初始化失败: ${e.message}", e)
                            result.success(false)
                        }
                    }
                    // 注册 AppConvert
                    "reportRegister" -> {
                        try {
                            // Missing arguments take defaults, registerMethod "phone" and
                            // isSuccess true, so a call without arguments reports a successful
                            // phone registration.
                            val registerMethod = call.argument<String>("registerMethod") ?: "phone"
                            val isSuccess = call.argument<Boolean>("isSuccess") ?: true
                            Log.d("AppConvert", "上报注册事件: registerMethod=$registerMethod, isSuccess=$isSuccess")
                            ra.a_2.c(registerMethod, isSuccess)
                            Log.d("AppConvert", "注册事件上报成功")
                            result.success(true)
                        } catch (e: Exception) {
                            Log.e("AppConvert", "注册事件上报失败: ${e.message}", e)
                            result.success(false)
                        }
                    }
                    // 支付 AppConvert
                    "reportPurchase" -> {
                        try {
                            // Absent arguments take the defaults shown. amount is truncated by
                            // toInt before reporting, so 9.9 becomes 9 and 0.5 becomes 0.
                            val amount = call.argument<Double>("amount") ?: 0.0
                            val productType = call.argument<String>("productType") ?: "vip"
                            val productName = call.argument<String>("productName") ?: ""
                            val productId = call.argument<String>("productId") ?: ""
                            val quantity = call.argument<Int>("quantity") ?: 1
                            val paymentChannel = call.argument<String>("paymentChannel") ?: "wechat"
                            val currency = call.argument<String>("currency") ?: "¥"
                            val isSuccess = call.argument<Boolean>("isSuccess") ?: true
                            Log.d("AppConvert", "上报购买事件: amount=$amount, productType=$productType, productName=$productName")
                            ra.a_2.b(
                                productType,  // productType
                                productName,  // productName
                                productId,    // productId
                                quantity,     // quantity
                                paymentChannel,  // paymentChannel
                                currency,     // currency
                                isSuccess,    // isSuccess
                                amount.toInt()  // amount as int
                            )
                            Log.d("AppConvert", "购买事件上报成功")
                            result.success(true)
                        } catch (e: Exception) {
                            Log.e("AppConvert", "购买事件上报失败: ${e.message}", e)
                            result.success(false)
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        // 微信客服通道
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, wechatCustomerServiceChannelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "isWeChatInstalled" -> {
                        // With an appId, a fresh API is created, registered and stored in wxApi.
                        // Without one, an earlier wxApi is reused, or an API created with a null
                        // appId is cached. The share channel repeats this logic and writes the
                        // same wxApi field.
                        try {
                            val appId = call.argument<String>("appId")
                            val api = if (!appId.isNullOrBlank()) {
                                val created = WXAPIFactory.createWXAPI(applicationContext, appId, true)
                                created.registerApp(appId)
                                wxApi = created
                                created
                            } else {
                                wxApi ?: WXAPIFactory.createWXAPI(applicationContext, null, false).also { wxApi = it }
                            }
                            // isWXAppInstalled is read from whichever API was picked. Any
                            // exception, including one during creation, replies false.
                            result.success(api.isWXAppInstalled)
                        } catch (e: Exception) {
                            Log.e("WeChatService", "isWeChatInstalled error", e)
                            result.success(false)
                        }
                    }
                    "openCustomerService" -> {
                        try {
                            val appId = call.argument<String>("appId")
                            val corpId = call.argument<String>("corpId")
                            val url = call.argument<String>("url")
                            // Blank counts as missing, so "" for any of the three arguments gives
                            // INVALID_ARGUMENT.
                            if (appId.isNullOrBlank() || corpId.isNullOrBlank() || url.isNullOrBlank()) {
                                result.error("INVALID_ARGUMENT", "appId, corpId, url are required", null)
                                return@setMethodCallHandler
                            }

                            // Each call creates and registers a new API for the given appId rather
                            // than reusing wxApi. It stores that API so later isWeChatInstalled
                            // calls without an appId can reuse it.
                            val api = WXAPIFactory.createWXAPI(applicationContext, appId, true)
                            api.registerApp(appId)
                            wxApi = api

                            // An app that is not installed gives a false reply, while an installed
                            // app that is too old gives an UNSUPPORTED error, so Dart can tell the
                            // two cases apart.
                            if (!api.isWXAppInstalled) {
                                result.success(false)
                                return@setMethodCallHandler
                            }

                            // 支持微信客服所需的最低微信 API 版本
                            val minSupport = com.tencent.mm.opensdk.constants.Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT
                            // wxAppSupportAPI is the API level of the installed app, compared here
                            // against the SDK constant for open customer service chat.
                            val supported = api.wxAppSupportAPI
                            if (supported < minSupport) {
                                result.error("UNSUPPORTED", "WeChat version does not support customer service", null)
                                return@setMethodCallHandler
                            }

                            val req = WXOpenCustomerServiceChat.Req().apply {
                                this.corpId = corpId
                                this.url = url
                            }
                            // The reply is the Boolean returned by sendReq. Exceptions anywhere in
                            // this branch reply false instead of an error.
                            val ok = api.sendReq(req)
                            result.success(ok)
                        } catch (e: Exception) {
                            Log.e("WeChatService", "openCustomerService error", e)
                            result.success(false)
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        // 微信分享通道
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, wechatShareChannelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "isWeChatInstalled" -> {
                        try {
                            val appId = call.argument<String>("appId")
                            val api = if (!appId.isNullOrBlank()) {
                                val created = WXAPIFactory.createWXAPI(applicationContext, appId, true)
                                created.registerApp(appId)
                                wxApi = created
                                created
                            } else {
                                wxApi ?: WXAPIFactory.createWXAPI(applicationContext, null, false).also { wxApi = it }
                            }
                            // Same selection and reply rules as isWeChatInstalled on the customer
                            // service channel.
                            result.success(api.isWXAppInstalled)
                        } catch (e: Exception) {
                            Log.e("WeChatShare", "isWeChatInstalled error", e)
                            result.success(false)
                        }
                    }
                    // 分享网页
                    "shareWebPage" -> {
                        try {
                            val appId = call.argument<String>("appId")
                            val title = call.argument<String>("title")
                            val description = call.argument<String>("description")
                            val webpageUrl = call.argument<String>("webpageUrl")
                            val thumbImageBytes = call.argument<ByteArray>("thumbImageBytes")
                            val scene = call.argument<Int>("scene") ?: 0

                            // description and thumbImageBytes are optional; appId, title and
                            // webpageUrl are required, and blank counts as missing.
                            if (appId.isNullOrBlank() || title.isNullOrBlank() || webpageUrl.isNullOrBlank()) {
                                result.error("INVALID_ARGUMENT", "appId, title, and webpageUrl are required", null)
                                return@setMethodCallHandler
                            }

                            // Like openCustomerService, each share creates a freshly registered
                            // API that replaces wxApi.
                            val api = WXAPIFactory.createWXAPI(applicationContext, appId, true)
                            api.registerApp(appId)
                            wxApi = api

                            if (!api.isWXAppInstalled) {
                                result.success(false)
                                return@setMethodCallHandler
                            }

                            // 创建网页对象
                            val webpage = WXWebpageObject().apply {
                                this.webpageUrl = webpageUrl
                            }

                            // 创建分享消息
                            val msg = WXMediaMessage().apply {
                                this.title = title
                                // Only a null description falls back to the fixed text; an empty
                                // string is kept because ?: reacts to null alone.
                                this.description = description ?: "书法爱好者临帖必备神器"
                                this.mediaObject = webpage
                            }

                            // 设置缩略图
                            if (thumbImageBytes != null) {
                                // Thumbnail bytes that fail to decode are skipped, and the page is
                                // shared without a thumbnail. Decoded bitmaps are not scaled, only
                                // JPEG-compressed toward 32 KB, a limit compressThumbnail may miss
                                // for large images.
                                val bitmap = BitmapFactory.decodeByteArray(thumbImageBytes, 0, thumbImageBytes.size)
                                if (bitmap != null) {
                                    msg.thumbData = compressThumbnail(bitmap, 32 * 1024)
                                }
                            }

                            // 创建请求
                            val req = SendMessageToWX.Req().apply {
                                // The transaction id is a type prefix followed by
                                // System.currentTimeMillis(), so two shares in the same
                                // millisecond get the same id.
                                this.transaction = "webpage" + System.currentTimeMillis()
                                this.message = msg
                                // A scene of 0 selects a chat (WXSceneSession); any other value,
                                // including 1 or 2, selects the timeline.
                                this.scene = if (scene == 0) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
                            }

                            val ok = api.sendReq(req)
                            result.success(ok)
                        } catch (e: Exception) {
                            Log.e("WeChatShare", "shareWebPage error", e)
                            // Failures reply false, so Dart cannot tell an exception apart from a
                            // request that sendReq declined.
                            result.success(false)
                        }
                    }
                    // 分享图片
                    "shareImage" -> {
                        try {
                            val appId = call.argument<String>("appId")
                            val imageBytes = call.argument<ByteArray>("imageBytes")
                            val scene = call.argument<Int>("scene") ?: 0

                            // An empty imageBytes array passes this check, but decodeByteArray
                            // returns null for it below, which gives a false reply.
                            if (appId.isNullOrBlank() || imageBytes == null) {
                                result.error("INVALID_ARGUMENT", "appId and imageBytes are required", null)
                                return@setMethodCallHandler
                            }

                            val api = WXAPIFactory.createWXAPI(applicationContext, appId, true)
                            api.registerApp(appId)
                            wxApi = api

                            if (!api.isWXAppInstalled) {
                                result.success(false)
                                return@setMethodCallHandler
                            }

                            // 解码图片
                            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                            // Undecodable bytes are reported as false rather than as
                            // INVALID_ARGUMENT.
                            if (bitmap == null) {
                                Log.e("WeChatShare", "Failed to decode image bytes")
                                result.success(false)
                                return@setMethodCallHandler
                            }

                            // 创建图片对象
                            val imageObj = WXImageObject(bitmap)

                            // 创建分享消息
                            val msg = WXMediaMessage().apply {
                                mediaObject = imageObj
                            }
                            // 压缩缩略图到32KB以内
                            val thumbBitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
                            // The thumbnail is forced to 150x150 without keeping the aspect ratio,
                            // so a 1200x600 image is squashed into a square before JPEG
                            // compression toward 32 KB.
                            msg.thumbData = compressThumbnail(thumbBitmap, 32 * 1024)

                            // 回收原始bitmap和缩略图bitmap
                            bitmap.recycle()
                            // Both bitmaps are recycled before sendReq, so no code after this line
                            // may read their pixels. The request is built only from imageObj and
                            // the thumbnail bytes.
                            thumbBitmap.recycle()

                            // 创建请求
                            val req = SendMessageToWX.Req().apply {
                                // The prefix is "img" instead of "webpage"; the same millisecond
                                // rule applies to the transaction id.
                                this.transaction = "img" + System.currentTimeMillis()
                                this.message = msg
                                this.scene = if (scene == 0) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
                            }

                            val ok = api.sendReq(req)
                            result.success(ok)
                        } catch (e: Exception) {
                            Log.e("WeChatShare", "shareImage error", e)
                            result.success(false)
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        // 一键登录
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, oneClickLoginChannelName)
        // This event channel streams login events to Dart; its stream handler is attached in the
        // branch below.
        val eventChannel = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "flutter/one_click_login_events"
        )

        val isHuawei = false
        Log.i("MainActivity", "Is Huawei Device: $isHuawei")

        if (false) {
            // 华为设备：使用华为账号服务（当前停用）
            loginHandler = HuaweiLoginHandler(this)
            eventChannel.setStreamHandler(LoginEventStreamHandler(this))

            channel.setMethodCallHandler { call, result ->
                when (call.method) {
                    // 初始化华为账号服务
                    "init" -> loginHandler?.initAuthService(call, result)
                    // 登录
                    "login" -> loginHandler?.showLogin(call, result)
                    // 清理登录状态
                    "clearLoginState" -> {
                        loginHandler?.release()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        } else {
            // 非华为设备：使用一键登录
            val oneClickHandler = OneClickLoginHelper(this, eventChannel)
            // Kept in a field so onResume can call recoverStaleLogin. The same helper is the event
            // channel's stream handler and answers init and login itself through the Result it
            // receives.
            oneClickLoginHandler = oneClickHandler
            eventChannel.setStreamHandler(oneClickHandler)

            channel.setMethodCallHandler { call, result ->
                when (call.method) {
                    // 初始化一键登录
                    "init" -> oneClickLoginHandler?.initSdk(call, result)
                    // 登录
                    "login" -> oneClickLoginHandler?.startLogin(call, result)
                    // 清理登录状态
                    "clearLoginState" -> {
                        // clearLoginState replies here after cleanup, while init and login leave
                        // the reply to the helper.
                        oneClickLoginHandler?.cleanupLoginState()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    /**
     * 一键登录Stream Handler
     */
    class LoginEventStreamHandler(private val activity: MainActivity) : EventChannel.StreamHandler {
        /**
         * Forwards Dart's listen and cancel to loginHandler, so events reach Dart only while a
         * listener is attached. When loginHandler is null, both calls do nothing.
         */
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            activity.loginHandler?.setEventSink(events)
        }

        override fun onCancel(arguments: Any?) {
            activity.loginHandler?.setEventSink(null)
        }
    }

    /**
     * 注册 OpenInstall 唤醒监听器
     */
    private fun registerWakeUpListener() {
        // One listener instance is kept so onNewIntent can pass the same object for later intents.
        // The callback logs both fields and hands the data to handleWakeUp.
        wakeUpListener = object : jb.d_2() {
            override fun b(appData: kb.a_2) {
                val channelCode = appData.a ?: ""
                val bindData = appData.b ?: ""
                Log.d("OpenInstall", "getWakeUp: channelCode=$channelCode, bindData=$bindData")
                Log.d("OpenInstall", "getWakeUp: wakeupData=$appData")
                handleWakeUp(appData)
            }
        }
        // Called from onCreate with the launch intent, so a cold start from a link is also
        // checked; onNewIntent covers intents that reach an activity already running.
        ib.c_2.i(intent, wakeUpListener!!)
    }

    /**
     * 处理唤醒参数
     */
    private fun handleWakeUp(appData: kb.a_2) {
        // The params are both cached and pushed, so Dart can still fetch them with
        // getPendingParams if wakeUpChannel is null or Dart is not listening yet. A newer wake-up
        // overwrites one that has not been read.
        val params = buildWakeUpData(appData)
        pendingParams = params
        wakeUpChannel?.invokeMethod("onWakeUp", params)
    }

    /**
     * 将Bitmap压缩到 maxSize 字节以内（JPEG 质量最低降到 10）
     *
     * @param bitmap 缩略图
     * @param maxSize 以字节为单位的最大尺寸
     * @return 压缩后的字节数组
     */
    private fun compressThumbnail(bitmap: Bitmap, maxSize: Int): ByteArray {
        // Starts at quality 100 and drops by 10 while the output exceeds maxSize, stopping at 10,
        // so at most ten encodes run. For example, 50 KB at 100, 40 KB at 90 and 30 KB at 80 with
        // a 32 KB limit returns the quality-80 bytes. If even quality 10 is over the limit, those
        // bytes are returned anyway.
        var quality = 100
        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
        while (output.toByteArray().size > maxSize && quality > 10) {
            // reset empties the stream so each pass measures only the latest encode.
            output.reset()
            quality -= 10
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
        }
        return output.toByteArray()
    }

    /**
     * 处理Activity结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super is always called; only the login request code is handled here.
        super.onActivityResult(requestCode, resultCode, data)

        // 华为账号服务返回
        if (requestCode == HuaweiLoginHandler.loginRequestCode) {
            // pendingResult is cleared after the handoff so a later result cannot reach the same
            // Result again. If loginHandler is null, the stored Result gets no reply here.
            loginHandler?.onActivityResult(requestCode, resultCode, data, pendingResult)
            pendingResult = null
        }
    }

    // -------------------- Activity 生命周期 --------------------
    /**
     * 初始化设置
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Portrait stays the default until Dart changes it through the orientation channel.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // 初始化沉浸式
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        // Bar colours take effect only while this flag is set and the translucent flags are
        // cleared, which is why those two flags are removed first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT

        val sdk = Build.VERSION.SDK_INT
        // 底部系统栏 -> 白色
        window.navigationBarColor = Color.WHITE
        // 浅色状态栏图标（Android 8.0+ 同时使用浅色导航栏图标）
        var systemUiFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        if (sdk >= Build.VERSION_CODES.O) {
            systemUiFlags = systemUiFlags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        window.decorView.systemUiVisibility = systemUiFlags

        // 深色UI 控制（R+动态控制）
        if (sdk >= Build.VERSION_CODES.R) {

            // setLightStatusBarStyle runs right after this block; it also turns off
            // decorFitsSystemWindows on R+, which this block does not do.
            val controller = WindowCompat.getInsetsController(
                window,
                window.decorView
            )

            // 状态栏图标
            controller.isAppearanceLightStatusBars = true

            // 导航栏图标
            if (sdk >= Build.VERSION_CODES.O) {
                controller.isAppearanceLightNavigationBars = true
            }

            // 底部背景颜色
            window.navigationBarColor = Color.WHITE
        }

        // 状态栏处理
        setLightStatusBarStyle()
        // 初始化返回拦截
        registerBackPressedDispatcherInterceptor()
        // 初始化OpenInstall相关
        registerWakeUpListener()

    }

    /**
     * 回收资源
     */
    override fun onDestroy() {
        super.onDestroy()
        // Drops this activity's own reference to the listener, an object that captures the
        // activity.
        wakeUpListener = null
        // Here, not in release: clearLoginState calls release and a later login still loads avatars.
        loginHandler?.executor?.shutdown()
    }

    /**
     * 恢复一键登录状态
     */
    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the login screen. oneClickLoginHandler
        // is null until configureFlutterEngine creates it, so an earlier resume does nothing.
        oneClickLoginHandler?.recoverStaleLogin()
    }

    /**
     * 处理新Intent
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // 处理唤醒参数
        Log.d("OpenInstall", "onNewIntent: 截获唤醒参数")
        // The new intent is passed explicitly because getIntent() keeps returning the launch
        // intent unless setIntent is called.
        ib.c_2.i(intent, wakeUpListener!!)
    }

    // -------------------- 设备辅助 --------------------

    /**
     * 获取鸿蒙版本号
     */
    private fun getHarmonyOsVersion(): String? {
        // Keys are tried in order and the first non-blank value wins; when none of them is set,
        // null goes back to Dart.
        val possibleKeys = arrayOf(
            "hw_sc.build.os.version",
            "ro.comp.hl.product.os.version",
            "ro.huawei.software.display.version"
        )

        for (key in possibleKeys) {
            val value = getSystemProperty(key)
            if (!value.isNullOrBlank()) {
                return value
            }
        }

        // Harmony相关字段不可用时，返回null
        return null
    }

    /**
     * 获取鸿蒙大版本号
     */
    private fun getHarmonyOsMajorVersion(): Int? {
        // A null version returns null at once; otherwise only the leading number of the first dot
        // segment is kept, so "4.2.0" gives 4.
        val version = getHarmonyOsVersion() ?: return null
        return parseMajorVersion(version)
    }


    /**
     * 获取系统属性
     */
    private fun getSystemProperty(key: String): String? {
        return try {
            // android.os.SystemProperties is not public SDK API, so it is reached through
            // reflection with the two-argument get(key, default). The "" default plus trim make
            // unset and whitespace-only properties both return null, and any reflection failure
            // also returns null.
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java, String::class.java)
            val value = (method.invoke(null, key, "") as String).trim()
            if (value.isEmpty()) {
                null
            } else {
                value
            }
        } catch (e: Exception) {
            null
        }
    }

    // -------------------- 返回键处理 --------------------

    /**
     * 处理双击返回退出
     */
    private fun handleDoubleBackExit() {
        val currentTime = System.currentTimeMillis()
        // A zero timestamp means no earlier press. For example, with a first press at 10000 ms, a
        // second at 11500 (1500 ≤ 2000) finishes the task. A second press at 12500 (2500 > 2000)
        // instead restarts the window from 12500 and shows the toast again.
        if (lastBackPressTime != 0L && currentTime - lastBackPressTime <= 2000) {
            finishAffinity()
        } else {
            // The toast shows only on the press that starts a new window, never on the press that
            // exits.
            lastBackPressTime = currentTime
            Toast.makeText(this, "再次返回将退出APP", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 发送返回键到Flutter处理
     */
    private fun sendBackToFlutter() {
        // The field is copied into a local so the null check and the call use the same instance.
        // Without a channel, the press is handled natively, and backHandling is released so the
        // next press is not ignored.
        val channel = backChannel
        if (channel == null) {
            Log.d("BackHandler", "BackChannel 未初始化，使用fallback")
            backHandling = false
            handleDoubleBackExit()
            return
        }
        Log.d("BackHandler", "调用 Flutter handleBack")
        // Dart replies whether it consumed the back press. A missing or non-Boolean reply counts
        // as not consumed, and finishAffinity then closes the whole task. Every callback resets
        // backHandling first so the next press is accepted.
        channel.invokeMethod("handleBack", null, object : MethodChannel.Result {
            override fun success(result: Any?) {
                backHandling = false
                val consumed = result as? Boolean ?: false
                Log.d("BackHandler", "Flutter 返回: consumed=$consumed")
                if (!consumed) {
                    Log.d("BackHandler", "Flutter 未消费，退出应用")
                    finishAffinity()
                } else {
                    Log.d("BackHandler", "Flutter 已消费，不退出")
                }
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                Log.e("BackHandler", "调用 Flutter handleBack 失败: $errorCode, $errorMessage")
                backHandling = false
                // Errors and missing handlers fall back to the double-press exit instead of
                // quitting at once.
                handleDoubleBackExit()
            }

            override fun notImplemented() {
                Log.w("BackHandler", "Flutter handleBack 未实现，使用fallback")
                backHandling = false
                handleDoubleBackExit()
            }
        })
    }

    /**
     * 处理返回键：
     * 1️⃣ 在支付页 → 询问 Flutter 是否拦截
     *      1.1 Flutter 拦截 → 不做任何处理
     *      1.2 Flutter 不拦截 → 走 sendBackToFlutter()
     * 2️⃣ 非支付页 → 走 sendBackToFlutter()
     * 3️⃣ Flutter 未消费 → 退出应用；通道不可用 → 双击退出
     */
    private fun handleBackPress() {
        // backHandling stays true while a channel reply is pending, so extra presses during the
        // round trip are dropped instead of sending a second request.
        if (backHandling) {
            Log.d("BackHandler", "正在处理返回，忽略重复调用")
            return
        }

        backHandling = true

        if (inPayment) {
            Log.d("BackHandler", "在支付页，询问Flutter是否拦截")
            paymentBackChannel?.invokeMethod("onBackPressed", null, object : MethodChannel.Result {
                // 1️⃣ Flutter 返回成功
                override fun success(result: Any?) {
                    backHandling = false

                    // A null or non-Boolean reply counts as intercept here (default true), the
                    // opposite of sendBackToFlutter's default; Dart replying null keeps the user
                    // on the payment page.
                    val shouldIntercept = result as? Boolean ?: true

                    Log.d("BackHandler", "Flutter返回: shouldIntercept=$shouldIntercept")


                    // 不拦截
                    if (!shouldIntercept) {
                        // Flutter不拦截 → 交给 Flutter 内部处理
                        Log.d("BackHandler", "Flutter不拦截，交给Flutter处理")
                        // When the page does not intercept, the press continues into the normal
                        // back flow, where Dart may still consume it or the app exits.
                        sendBackToFlutter()
                    } else { // 拦截
                        Log.d("BackHandler", "Flutter已拦截并通知H5")
                        // 什么都不做
                    }
                }
                // 2️⃣ Flutter 调用失败（如抛异常）
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    Log.e("BackHandler", "通知Flutter失败: $errorCode, $errorMessage")
                    backHandling = false
                    // After an error or a missing handler, the payment page gets no veto, and the
                    // press goes on to the normal back flow.
                    sendBackToFlutter()
                }
                // 3️⃣ Flutter 未实现 onBackPressed 方法
                override fun notImplemented() {
                    Log.w("BackHandler", "Flutter未实现onBackPressed方法")
                    backHandling = false
                    sendBackToFlutter()
                }
            })
            // Returning here keeps the non-payment path below from also running while the payment
            // reply is pending.
            return
        }

        // Outside payment pages, every press goes straight to Dart over the back channel.
        sendBackToFlutter()
    }
}
