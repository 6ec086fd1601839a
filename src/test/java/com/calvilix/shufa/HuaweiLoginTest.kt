/*
 * Drives HuaweiLoginHandler directly on a launched MainActivity and checks the dialog it builds.
 * signIn feeds it a sign-in result through onActivityResult with request code 8888, and the dialog
 * later takes its account from that result. show opens the dialog and idles the looper, and view
 * finds children of the open dialog, so show must come before view. The tests cover masking of the
 * account, the choice of token among authorization code, access token and id token, consent before
 * login or WeChat, the reply and the events for each way the dialog closes, and the links in the
 * privacy text.
 */
package com.calvilix.shufa

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.text.Spanned
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import io.flutter.plugin.common.MethodCall
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HuaweiLoginTest {
    /**
     * Each test gets a newly launched activity and its own handler built on it. The handler is not
     * the one MainActivity keeps in loginHandler until the first test puts it there by reflection.
     */
    private val controller = launch()
    private val activity = controller.get()
    private val handler = HuaweiLoginHandler(activity)
    /**
     * Everything the handler sends through its event sink, in order. The WeChat check in the close
     * test reads the second entry.
     */
    private val events = mutableListOf<Any?>()

    init {
        handler.setEventSink { events += it }
    }

    /**
     * Sends back a sign-in result with request code 8888 and RESULT_OK, and answers it on a fresh
     * reply. With no extras the data is null, which the handler reports with a failure toast.
     */
    private fun signIn(vararg extras: Pair<String, String>): Reply = Reply().also { reply ->
        val data = Intent().apply { extras.forEach { (key, value) -> putExtra(key, value) } }
        handler.onActivityResult(8888, Activity.RESULT_OK, if (extras.isEmpty()) null else data, reply)
    }

    /**
     * Idling the main looper runs posted work, so the dialog is in its final state before any view
     * is read.
     */
    private fun show(): Reply = Reply().also {
        handler.showLogin(MethodCall("login", null), it)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Assumes a dialog is open. After a token answer or a WeChat choice the dialog is null, so
     * view can't be used then.
     */
    private fun <T : View> view(id: Int): T = handler.dialog.findViewById<T>(id)!!

    @Test
    fun dialogShowsTheAccountAndLoginLaunchesSignInThenAnswersTheToken() {
        // A real 8x8 PNG on disk, so the handler has an actual avatar file to decode from
        // avatarUri.
        val avatar = File.createTempFile("avatar", ".png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        signIn("displayName" to "13812345678", "avatarUri" to avatar.toURI().toString(), "accessToken" to "a")
        val init = Reply().also { handler.initAuthService(MethodCall("init", null), it) }
        assertEquals(true, init.value)
        val reply = show()
        assertEquals("账号 138****5678", view<TextView>(R.id.tv_masked_phone).text.toString())
        // Waiting on an empty task lets executor work queued before it, such as loading the
        // avatar, finish. Idling the looper then runs what that work posted, and only after that
        // is the icon a circular RoundedBitmapDrawable.
        handler.executor.submit {}.get()
        ShadowLooper.idleMainLooper()
        assertTrue((view<ImageView>(R.id.iv_app_icon).drawable as RoundedBitmapDrawable).isCircular)
        // No open file descriptor may still point at the avatar, so whatever reads the file has to
        // close it.
        assertFalse(File("/proc/self/fd").listFiles()!!.any { it.canonicalFile == avatar.canonicalFile })

        // Without consent, login only shows a toast and starts no activity.
        view<View>(R.id.btn_login).performClick()
        assertEquals("请先阅读并同意《用户协议》和《隐私政策》", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        view<View>(R.id.iv_checkbox).performClick()
        // The tick is stored in HuaweiLoginPrefs under isPrivacyChecked, so it holds across later
        // dialogs.
        assertTrue(activity.getSharedPreferences("HuaweiLoginPrefs", 0).getBoolean("isPrivacyChecked", false))
        view<View>(R.id.btn_login).performClick()
        // The sign-in page is started for a result with 8888, the same code that signIn and the
        // next step send back.
        val launched = shadowOf(activity).nextStartedActivityForResult
        assertEquals(8888, launched.requestCode)
        assertTrue(launched.intent.getStringArrayListExtra("requested")!!.containsAll(listOf("authorizationCode", "openid")))

        // This answers the reply held from show with a JSON string carrying token, resultCode, msg
        // and op, and clears the dialog.
        handler.onActivityResult(8888, Activity.RESULT_OK, Intent().putExtra("displayName", "x").putExtra("authorizationCode", "code1"), reply)
        val token = JSONObject(reply.value as String)
        assertEquals(listOf("code1", "600000", "获取Token成功", "HUAWEI"), listOf("token", "resultCode", "msg", "op").map(token::getString))
        assertNull(handler.dialog)

        // destroy shuts down the executor of the handler in loginHandler, so this handler is put
        // there first.
        MainActivity::class.java.getDeclaredField("loginHandler").apply { isAccessible = true }.set(activity, handler)
        controller.destroy()
        assertTrue(handler.executor.isShutdown)
    }

    @Test
    fun tokenIsTheCodeThenTheAccessTokenThenTheIdToken() {
        // The first present key wins. With count 3, c is sent along with a and i and c is the
        // token. With 2, a beats i. With 1, only i is left.
        val all = arrayOf("authorizationCode" to "c", "accessToken" to "a", "idToken" to "i")
        for (count in 3 downTo 1) {
            val reply = signIn(*all.takeLast(count).toTypedArray())
            assertEquals(all[3 - count].second, JSONObject(reply.value as String).getString("token"))
        }
    }

    @Test
    fun emptyTokenOrFailureOnlyToasts() {
        // A result with no token at all leaves the reply unanswered and only shows a toast. Null
        // data does the same, with a failure message.
        assertFalse(signIn("displayName" to "n").answered)
        assertEquals("登录失败: Token为空", ShadowToast.getTextOfLatestToast())
        assertFalse(signIn().answered)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败: sign in failed"))
    }

    @Test
    fun onlyElevenDigitPhoneNumbersAreMasked() {
        // Only the 11-digit number gets its middle four digits hidden: 13812345678 shows as
        // 138****5678. The 10-digit number and a name are shown unchanged.
        for ((name, shown) in listOf("13812345678" to "138****5678", "1381234567" to "1381234567", "HuaweiUser01" to "HuaweiUser01")) {
            signIn("displayName" to name, "idToken" to "i")
            show()
            assertEquals("账号 $shown", view<TextView>(R.id.tv_masked_phone).text.toString())
        }
    }

    @Test
    fun closeOtherLoginAndWeChatAnswerNullAndSendTheirEvents() {
        // Opening a second dialog answers the first pending reply with null, so only one reply
        // waits at a time.
        val replaced = show()
        val closed = show()
        assertTrue(replaced.answered && replaced.value == null)
        view<View>(R.id.iv_close).performClick()
        assertTrue(closed.answered && closed.value == null)
        val cancelled = show()
        // Cancelling runs its listener only once the looper is idled. Only then is the reply
        // answered.
        handler.dialog.cancel()
        ShadowLooper.idleMainLooper()
        assertTrue(cancelled.answered)
        val other = show()
        view<View>(R.id.tv_other_login).performClick()
        assertTrue(other.answered)
        // Of close, replace, cancel and other-login, only other-login sends an event.
        assertEquals(listOf<Any?>("navigateToLoginPage"), events)
        val wechat = show()
        // Consent may still be stored from earlier in this test, so it is untoggled first. That
        // shows WeChat is refused without consent.
        if (handler.privacyChecked) view<View>(R.id.iv_checkbox).performClick()
        view<View>(R.id.iv_wechat).performClick()
        assertFalse(wechat.answered)
        view<View>(R.id.iv_checkbox).performClick()
        view<View>(R.id.iv_wechat).performClick()
        assertTrue(wechat.answered)
        // The WeChat event is a map with event and data, where data carries scope snsapi_userinfo.
        // Sending it closes the dialog.
        val sent = events[1] as Map<*, *>
        assertEquals("startWeChatLogin", sent["event"])
        assertEquals("snsapi_userinfo", (sent["data"] as Map<*, *>)["scope"])
        assertNull(handler.dialog)
    }

    @Test
    fun privacyLinksOpenTheirPages() {
        // The privacy text holds three LinkSpan ranges in this order. Clicking the second one
        // opens a dialog whose single WebView loads the privacy page.
        show()
        val text = view<TextView>(R.id.tv_privacy).text as Spanned
        val spans = text.getSpans(0, text.length, HuaweiLoginHandler.LinkSpan::class.java)
        assertEquals(listOf("《用户协议》", "《隐私政策》", "《华为账号用户认证协议》"),
            spans.map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })
        spans[1].onClick(view(R.id.tv_privacy))
        val page = ShadowDialog.getLatestDialog()
        val web = page.window!!.decorView.tree().filterIsInstance<WebView>().single()
        assertEquals("https://app.example/policies/privacy.html", shadowOf(web).lastLoadedUrl)
    }
}
