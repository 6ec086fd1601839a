package com.calvilix.shufa

import android.content.pm.ActivityInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRegistersEveryChannel() {
        val activity = launch().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(activity.onBackPressedDispatcher.hasEnabledCallbacks())
        for (channel in listOf("flutter/status_bar", "flutter/other", "flutter/orientation", "flutter/umeng",
            "flutter/openinstall", "flutter/appconvert", "moqgq.app/wechat_customer_service",
            "moqgq.app/wechat_share", "flutter/one_click_login", "flutter/payment_back")) {
            assertFalse(channel, activity.call(channel, "noSuchMethod").notImplemented.not())
        }
    }
}
