/*
 * Drives one-click login through flutter/one_click_login on a launched MainActivity and treats the
 * latest dialog as the login page. Helpers reach the activity's OneClickLoginHelper by reflection.
 * tokenListener takes token results directly. click calls the listener registered on
 * PhoneNumberAuthHelper with an event code and JSON, just as the SDK would. This lets the parsing
 * of callbacks be checked without the SDK's own UI. Events sent on flutter/one_click_login_events
 * are collected from the @Before hook on. Consent is read back from one_click_login_prefs.
 */
package com.calvilix.shufa

import android.app.Dialog
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.mobile.auth.gatewayauth.AuthUIControlClickListener
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import io.flutter.plugin.common.MethodCall
import login.OneClickLoginHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OneClickLoginTest {
    private val controller = launch()
    private val activity = controller.get()
    private val events = mutableListOf<Any?>()

    @Before
    fun listen() {
        // The listener goes on before each test runs, so no event sent during a test is missed.
        activity.messenger.listen("flutter/one_click_login_events", null) { events += it }
    }

    private fun login() = activity.call("flutter/one_click_login", "login")
    private fun init() = activity.call("flutter/one_click_login", "init", mapOf("secretInfo" to "secret"))
    /**
     * All page lookups act on the latest dialog, so after a new login they see the new page.
     */
    private val page: Dialog get() = ShadowDialog.getLatestDialog()
    private fun views() = page.window!!.decorView.tree()
    /**
     * Clicks the first TextView whose text matches exactly, the label of a button or a protocol
     * link.
     */
    private fun tap(text: String) = views().first { it is TextView && it.text == text }.performClick()
    private val consent get() = activity.getSharedPreferences("one_click_login_prefs", 0).getBoolean("privacy_state", false)

    /**
     * The field is private, so it is read by reflection each time it is accessed.
     */
    private val helper: OneClickLoginHelper
        get() = MainActivity::class.java.getDeclaredField("oneClickLoginHandler").apply { isAccessible = true }.get(activity) as OneClickLoginHelper

    /** The page's click listener, as the SDK calls it. */
    private fun click(code: String, json: String) =
        (PhoneNumberAuthHelper::class.java.getDeclaredField("clickListener").apply { isAccessible = true }
            .get(helper.authHelper) as AuthUIControlClickListener).onClick(code, activity, json)

    @Test
    fun consentThenLoginAnswersTheToken() {
        // login before init answers NOT_INITIALIZED. A second login while one is waiting answers
        // ALREADY_IN_PROGRESS.
        assertEquals("NOT_INITIALIZED", login().code)
        assertEquals(true, init().value)
        val reply = login()
        assertFalse(reply.answered)
        assertEquals("ALREADY_IN_PROGRESS", login().code)
        // Without consent, tapping login leaves the reply waiting.
        tap("本机号码一键登录")
        assertFalse(reply.answered)
        views().first { it is CheckBox }.performClick()
        assertTrue(consent)
        tap("本机号码一键登录")
        // The reply is a JSON string with code 600000 and a non-empty token, and the page closes.
        val token = JSONObject(reply.value as String)
        assertEquals("600000", token.getString("code"))
        assertTrue(token.getString("token").isNotEmpty())
        assertFalse(page.isShowing)
        // Consent is stored, so the next page opens with the box already ticked.
        login()
        assertTrue((views().first { it is CheckBox } as CheckBox).isChecked)
    }

    @Test
    fun protocolLinkOpensItsPageUnderItsTitle() {
        init()
        login()
        // The link starts an activity with a url extra. Building ProtocolWebActivity from that
        // same intent shows the link text as the title and loads the url.
        tap("《隐私政策》")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("https://app.example/policies/privacy.html", started.getStringExtra("url"))
        val protocol = Robolectric.buildActivity(ProtocolWebActivity::class.java, started).setup().get()
        assertEquals("《隐私政策》", protocol.requireViewById<TextView>(R.id.tv_title).text)
        assertEquals("https://app.example/policies/privacy.html",
            shadowOf(protocol.requireViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        protocol.requireViewById<View>(R.id.iv_close).performClick()
        assertTrue(protocol.isFinishing)
    }

    @Test
    fun initNeedsASecret() {
        // A secret of only spaces is rejected, and login then still answers NOT_INITIALIZED.
        assertEquals("INVALID_ARGUMENT", activity.call("flutter/one_click_login", "init", mapOf("secretInfo" to "  ")).code)
        assertEquals("NOT_INITIALIZED", login().code)
    }

    @Test
    fun tokenResultsAnswerByCode() {
        init()
        val listener = helper.tokenListener
        // Each attempt starts a login and first sends 600001, which leaves the reply waiting. Only
        // then is the result under test applied.
        fun attempt(result: () -> Unit): Reply = login().also { reply ->
            listener.onTokenSuccess("""{"code":"600001"}""")
            assertFalse(reply.answered)
            result()
        }
        // A success string that is not JSON is answered as is, as the token.
        assertEquals("plain-token", attempt { listener.onTokenSuccess("plain-token") }.value)
        page.dismiss()
        // Any other success code gives TOKEN_ERROR whose message keeps only code and msg, with the
        // token removed. It also closes the page.
        val other = attempt { listener.onTokenSuccess("""{"code":"123","msg":"x","token":"t"}""") }
        assertEquals("TOKEN_ERROR" to """{"code":"123","msg":"x"}""", other.code to other.message)
        assertFalse(page.isShowing)
        // Failure code 700000 is a cancel. 600011 gives TOKEN_ERROR with the JSON as message, and
        // a failure that is not JSON also gives TOKEN_ERROR.
        assertEquals("USER_CANCEL", attempt { listener.onTokenFailed("""{"code":"700000"}""") }.code)
        val failed = attempt { listener.onTokenFailed("""{"code":"600011"}""") }
        assertEquals("TOKEN_ERROR" to """{"code":"600011"}""", failed.code to failed.message)
        assertEquals("TOKEN_ERROR", attempt { listener.onTokenFailed("timeout") }.code)
        assertFalse(page.isShowing)
    }

    @Test
    fun checkboxStateIsReadFromTheFirstFieldPresentElseToggled() {
        init()
        login()
        // The fields isChecked, checked, state and privacyState are tried in that order, and the
        // first one present decides. JSON with none of them, or text that is not JSON, flips
        // stored consent: true after privacyState, then false, true and false again.
        val cases = listOf(
            """{"isChecked":false,"checked":true}""" to false, """{"checked":true,"state":false}""" to true,
            """{"state":false,"privacyState":true}""" to false, """{"privacyState":true}""" to true,
            """{"checkbox":"tap"}""" to false, """{"checkbox":"tap"}""" to true, "checkbox" to false)
        for ((json, expected) in cases) {
            click("700002", json)
            assertEquals(json, expected, consent)
        }
        // Code 700005 sets consent even with empty JSON, here from false to true.
        click("700005", "{}")
        assertTrue(consent)
    }

    @Test
    fun protocolUrlIsLookedUpInOrderWithAWebLinkFallback() {
        init()
        login()
        // The keys url, link, href and protocolUrl are tried in order, and an empty url falls
        // through to link. With none of them, an http or https value in another field is used.
        val cases = listOf(
            """{"url":"","link":"https://a.example/link","href":"https://a.example/href","name":"","title":"T"}""" to "https://a.example/link",
            """{"href":"https://a.example/href","protocolUrl":"https://a.example/p"}""" to "https://a.example/href",
            """{"protocolUrl":"https://a.example/p"}""" to "https://a.example/p",
            """{"name":"N","other":"http://a.example/other"}""" to "http://a.example/other")
        for ((json, url) in cases) {
            click("700004", json)
            assertEquals(url, shadowOf(activity).nextStartedActivity.getStringExtra("url"))
        }
        // An ftp value is not taken as a web link, so no activity starts.
        click("700004", """{"name":"N","other":"ftp://a.example"}""")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun backCodesDropTheLoginSoANewOneStarts() {
        init()
        // Each of these codes drops the waiting login without answering it, which clears
        // pendingResult.
        for (code in listOf("700000", "700010", "700011")) {
            val reply = login()
            click(code, "{}")
            assertFalse(reply.answered)
            assertNull(helper.pendingResult)
        }
        assertFalse(login().code == "ALREADY_IN_PROGRESS")
    }

    @Test
    fun otherNumberAndWeChatSendTheirEvents() {
        init()
        login()
        tap("其他手机号登录")
        assertEquals(listOf<Any?>("navigateToLoginPage"), events)
        assertFalse(page.isShowing)
        login()
        // The WeChat button is taken as the last ImageView that is not inside the CheckBox.
        val wechat = { views().last { it is ImageView && it.parent !is CheckBox }.performClick() }
        wechat()
        // Without consent, WeChat only shows a toast and sends no event.
        assertEquals("请先勾选同意登录协议", ShadowToast.getTextOfLatestToast())
        assertEquals(1, events.size)
        views().first { it is CheckBox }.performClick()
        wechat()
        assertEquals(listOf<Any?>("navigateToLoginPage", "wechatLogin"), events)
        assertFalse(page.isShowing)
    }

    @Test
    fun resumeDropsAStaleLogin() {
        init()
        login()
        // A pause and resume closes the page and frees the waiting login, so a new login is
        // accepted.
        controller.pause().resume()
        assertFalse(page.isShowing)
        assertFalse(login().code == "ALREADY_IN_PROGRESS")
    }
}
