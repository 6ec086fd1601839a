/*
 * Shows a native login dialog for a Flutter app that offers HMS account sign-in, a WeChat
 * hand-off, or a switch to another login page, and reports the outcome through a
 * MethodChannel.Result or the EventChannel sink. showLoginDialog builds the dialog, starts a
 * silent anonymous sign-in to fill in a masked account name and avatar, and wires each control
 * either to answer the pending result or to launch the HMS sign-in intent through MainActivity.
 * The sign-in outcome returns through onActivityResult, which picks a token and answers the same
 * result with JSON. The privacy-consent flag is shared by the buttons and persisted in
 * SharedPreferences.
 */
package com.calvilix.shufa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.huawei.hms.support.api.entity.auth.Scope;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.TuplesKt;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import yg.k_2;

/**
 * One instance serves one Activity and keeps at most one login dialog in the dialog field;
 * dismissDialog nulls that field, which later asynchronous callbacks rely on to know the dialog is
 * gone.
 */
public final class HuaweiLoginHandler {
    public final Activity activity;
    /**
     * MainActivity launches the HMS sign-in with this code, and onActivityResult answers only
     * results that carry it.
     */
    public static final int loginRequestCode = 8888;
    /**
     * Stays null until setEventSink is called; every send checks for null first, so events are
     * dropped when no listener is attached.
     */
    public EventChannel.EventSink eventSink;
    public static final String wechatAppId = "YOUR_WECHAT_APP_ID";
    public static final Companion companion = new Companion();
    /**
     * Together with privacyCheckedKey this locates the persisted consent flag, read when the
     * dialog opens and rewritten on every checkbox tap.
     */
    public final String prefsName;
    public final String privacyCheckedKey;
    /**
     * In-memory copy of the consent; the login and WeChat buttons refuse to continue while it is
     * false.
     */
    public boolean privacyChecked;
    /**
     * The current login dialog, replaced on each showLoginDialog call and set to null by
     * dismissDialog.
     */
    public Dialog dialog;
    /**
     * A single thread, so avatar downloads run one after another and off the UI thread.
     */
    public final ExecutorService executor;
    /**
     * Null until initAuthService succeeds; the login button initialises it on demand if it is
     * still null.
     */
    public AccountAuthService authService;

    public HuaweiLoginHandler(Activity activity) {
        this.activity = activity;
        this.prefsName = "HuaweiLoginPrefs";
        this.privacyCheckedKey = "isPrivacyChecked";
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Requests an authorization code, access token and mobile number with the openid, profile and
     * phone scopes; any failure answers false rather than an error, so callers must check the
     * boolean.
     */
    public final void initAuthService(MethodCall call, MethodChannel.Result result) {
        try {
            ArrayList<Scope> scopeList = new ArrayList<>();
            scopeList.add(new Scope("openid"));
            scopeList.add(new Scope("profile"));
            scopeList.add(new Scope("https://www.huawei.com/auth/account/mobile.number"));
            AccountAuthParams authParams = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setAuthorizationCode().setAccessToken().setMobileNumber().setScopeList(scopeList).createParams();
            this.authService = AccountAuthManager.getService(this.activity, authParams);
            result.success(true);
        } catch (Exception exception) {
            Log.e("HuaweiLogin", "Init failed", exception);
            result.success(false);
        }
    }

    /**
     * The call's arguments are ignored; the result stays pending until one of the dialog's
     * outcomes answers it.
     */
    public final void showLogin(MethodCall call, MethodChannel.Result result) {
        showLoginDialog(result);
    }

    public final void showLoginDialog(final MethodChannel.Result result) {
        // Cancels any dialog already on screen so only one is shown at a time; its cancel
        // listener answers the earlier pending result with null.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.cancel();
        }
        this.dialog = new Dialog(this.activity, android.R.style.Theme_Dialog);
        // It must be requested before setContentView or the platform throws.
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(this.activity).inflate(R.layout.dialog_huawei_login, null);
        this.dialog.setContentView(view);
        if (this.dialog.getWindow() != null) {
            // A transparent window background lets the layout's own shape and corners show.
            this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // 85% of the screen width, e.g. 1080 px gives 918 px; the height is fixed at 580 dp
        // through dpToPx.
        int width = (int) (this.activity.getResources().getDisplayMetrics().widthPixels * 0.85);
        int height = dpToPx(580.0f);
        if (this.dialog.getWindow() != null) {
            this.dialog.getWindow().setLayout(width, height);
        }
        if (this.dialog.getWindow() != null) {
            this.dialog.getWindow().setGravity(Gravity.CENTER);
        }
        this.dialog.setCancelable(true);
        // A back press or outside tap answers the pending result with null, meaning no login.
        this.dialog.setOnCancelListener(dialog -> {
            result.success(null);
        });
        ImageView ivClose =  view.findViewById(R.id.iv_close);
        Button btnLogin =  view.findViewById(R.id.btn_login);
        TextView tvOther =  view.findViewById(R.id.tv_other_login);
        ImageView ivWechat = view.findViewById(R.id.iv_wechat);
        ImageView ivCheckbox =  view.findViewById(R.id.iv_checkbox);
        TextView tvPrivacy = view.findViewById(R.id.tv_privacy);
        TextView tvMaskedPhone =  view.findViewById(R.id.tv_masked_phone);
        ImageView ivAppIcon =  view.findViewById(R.id.iv_app_icon);
        // Default label shown until the silent sign-in returns, and kept if it fails.
        tvMaskedPhone.setText("账号");
        // The callback arrives asynchronously and may come after the dialog closed, hence the hop
        // to the UI thread and the isShowing check before any view is touched.
        fetchMaskedPhone(authAccount -> {
            if (authAccount != null) {
                activity.runOnUiThread(() -> {
                    // Reads the field at run time instead of the dialog built above, so a
                    // dismissed or replaced dialog skips the update.
                    Dialog currentDialog = this.dialog;
                    if (currentDialog != null && currentDialog.isShowing()) {
                        String displayName = authAccount.getDisplayName();
                        if (displayName != null && !displayName.isEmpty()) {
                            String maskedName = displayName;
                            // Only names of 11 or more characters are tried against the phone
                            // pattern; for example 13812345678 would appear as 138****5678, while
                            // shorter names are shown as returned.
                            if (maskedName.length() >= 11) {
                                try {
                                    // Hides the middle four digits of an 11-digit phone number
                                    Regex regex = new Regex("(\\d{3})\\d{4}(\\d{4})");
                                    if (regex.matches(maskedName)) {
                                        maskedName = regex.replace(maskedName, "$1****$2");
                                    } else {
                                        StringsKt.contains(maskedName, "****", false);
                                    }
                                } catch (Exception e) {
                                }
                            }
                            tvMaskedPhone.setText("账号 " + maskedName);
                        }
                        // The avatar is loaded only when a non-empty address is present, replacing
                        // the layout's default icon.
                        String avatarUrl = authAccount.getAvatarUriString();
                        if (avatarUrl != null && !avatarUrl.isEmpty()) {
                            loadIcon(avatarUrl, ivAppIcon);
                        }
                    }
                });
            }
            return Unit.INSTANCE;
        });
        // The stored flag defaults to false, so consent starts unchecked on first use.
        SharedPreferences prefs = this.activity.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        this.privacyChecked = prefs.getBoolean(this.privacyCheckedKey, false);
        // Draws the checkbox from the stored value before any listener can change it.
        updateCheckbox(ivCheckbox);
        ivClose.setOnClickListener(v -> {
            dismissDialog();
            result.success(null);
        });
        ivCheckbox.setOnClickListener(v -> {
            this.privacyChecked = !this.privacyChecked;
            // Saved with apply on every tap, so the choice carries over to the next dialog even if
            // login is never attempted.
            prefs.edit().putBoolean(this.privacyCheckedKey, this.privacyChecked).apply();
            updateCheckbox(ivCheckbox);
        });
        setupPrivacyText(tvPrivacy);
        btnLogin.setOnClickListener(v -> {
            if (!this.privacyChecked) {
                Toast.makeText(this.activity, "请先阅读并同意《用户协议》和《隐私政策》", Toast.LENGTH_SHORT).show();
                return;
            }
            // Initialises lazily with a NoOpResult, since success shows only in whether
            // authService is now set.
            if (this.authService == null) {
                initAuthService(new MethodCall("init", null), new NoOpResult());
            }
            Intent intent = authService == null ? null : authService.getSignInIntent();
            if (intent != null) {
                // The intent is launched only when the host is MainActivity, which is handed the
                // pending result so it can reach onActivityResult later.
                if (this.activity instanceof MainActivity) {
                    ((MainActivity) this.activity).startActivityWithResult(intent, result);
                }
            } else {
                Toast.makeText(this.activity, "华为登录服务未初始化", Toast.LENGTH_SHORT).show();
            }
        });
        // Closes the dialog, asks the Flutter side through the event sink to open its own login
        // page, then answers the result with null.
        tvOther.setOnClickListener(v -> {
            dismissDialog();
            if (this.eventSink != null) {
                eventSink.success("navigateToLoginPage");
            }
            result.success(null);
        });
        ivWechat.setOnClickListener(v -> {
            if (!this.privacyChecked) {
                Toast.makeText(this.activity, "请先阅读并同意《用户协议》和《隐私政策》", Toast.LENGTH_SHORT).show();
                return;
            }
            dismissDialog();
            // WeChat sign-in is not started here; a map with the event startWeChatLogin plus
            // appId, scope and a state built from the current time in milliseconds is sent to the
            // Flutter side.
            Map<String, Object> weChatData = MapsKt.mapOf(
                TuplesKt.to("event", "startWeChatLogin"),
                TuplesKt.to("data", MapsKt.mapOf(
                    TuplesKt.to("appId", wechatAppId),
                    TuplesKt.to("scope", "snsapi_userinfo"),
                    TuplesKt.to("state", "STATE_" + System.currentTimeMillis())
                )));
            if (this.eventSink != null) {
                eventSink.success(weChatData);
            }
            result.success(null);
        });
        // Shown last so every listener and the checkbox image are in place before the user can
        // interact.
        if (this.dialog != null) {
            this.dialog.show();
        }
    }

    /**
     * Passed as a link action in setupPrivacyText; the same pattern serves showUserAgreement and
     * showPrivacyPolicy.
     */
    public static final  Unit showHuaweiAgreement(HuaweiLoginHandler handler) {
        handler.showWebPage("华为账号用户认证协议", "https://privacy.consumer.huawei.com/legal/id/authentication-terms.htm?code=CN&language=zh-CN");
        return Unit.INSTANCE;
    }

    public final void setupPrivacyText(TextView tvPrivacy) {
        // Each link text below must appear verbatim in this sentence, otherwise linkifySpan leaves
        // it as plain text.
        SpannableString spannableString = new SpannableString("登录即代表同意《用户协议》、《隐私政策》和《华为账号用户认证协议》");
        int green = Color.parseColor("#31C27C");
        linkifySpan(spannableString, "《用户协议》", green, () -> showUserAgreement(HuaweiLoginHandler.this));
        linkifySpan(spannableString, "《隐私政策》", green, () -> showPrivacyPolicy(HuaweiLoginHandler.this));
        linkifySpan(spannableString, "《华为账号用户认证协议》", green, () -> showHuaweiAgreement(HuaweiLoginHandler.this));
        tvPrivacy.setText(spannableString);
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight leaves no coloured box behind when a link is tapped.
        tvPrivacy.setHighlightColor(Color.TRANSPARENT);
    }

    public static final  Unit showUserAgreement(HuaweiLoginHandler handler) {
        handler.showWebPage("用户协议", "https://app.example/policies/protocol.html");
        return Unit.INSTANCE;
    }

    public static final  Unit showPrivacyPolicy(HuaweiLoginHandler handler) {
        handler.showWebPage("隐私政策", "https://app.example/policies/privacy.html");
        return Unit.INSTANCE;
    }

    public final void linkifySpan(final SpannableString spannableString, final String linkText, final int color, final Function0<Unit> action) {
        String fullText = spannableString.toString();
        // Only a non-negative start is styled; the span covers linkText's length from there, e.g.
        // start 7 with a 6-character text spans 7 to 13.
        int start = StringsKt.indexOf(fullText, linkText, 0, false);
        if (start >= 0) {
            int end = linkText.length() + start;
            // Exclusive at both edges, so text typed there would not join the link.
            spannableString.setSpan(new LinkSpan(action, color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Uses a separate HMS service with only the anonymous quick-login phone scope and a silent
     * sign-in, so no UI appears; the callback gets the account on success and null on failure or
     * exception, and callers move to the UI thread themselves.
     */
    public final void fetchMaskedPhone(final Function1<? super AuthAccount, Unit> callback) {
        try {
            ArrayList<Scope> scopeList = new ArrayList<>();
            scopeList.add(new Scope("quickLoginAnonymousPhone"));
            AccountAuthParams silentParams = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setScopeList(scopeList).createParams();
            AccountAuthManager.getService(this.activity, silentParams).silentSignIn().l(account -> {
                Log.i("HuaweiLogin", "Get masked phone success: " + account.getDisplayName() + ", photo: " + account.getAvatarUriString());
                callback.invoke(account);
            }).i(e -> {
                Log.w("HuaweiLogin", "Get masked phone failed: " + e.getMessage());
                callback.invoke(null);
            });
        } catch (Exception exception) {
            Log.e("HuaweiLogin", "getHuaweiMaskedPhone exception", exception);
            callback.invoke(null);
        }
    }

    public final void loadIcon(final String iconUrl, final ImageView imageView) {
        // Download and decode run on the executor; only setImageDrawable is posted back, because
        // views may only be touched on the UI thread.
        this.executor.execute(() -> {
            try (InputStream stream = new URL(iconUrl).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                final  RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(activity.getResources(), bitmap);
                drawable.setCircular(true);
                activity.runOnUiThread(() -> imageView.setImageDrawable(drawable));
            } catch (Exception exception) {
                // On failure the ImageView keeps whatever image it already had.
                Log.e("HuaweiLogin", "Load icon failed", exception);
            }
        });
    }

    public final void showWebPage(String title, String url) {
        // A fresh full-screen dialog per call, not stored in a field, so dismissDialog and release
        // never close it; only its own close button does.
        final Dialog webDialog = new Dialog(this.activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        LinearLayout mainLayout = new LinearLayout(this.activity);
        // Stacks the title bar above the page.
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.WHITE);
        LinearLayout titleBar = new LinearLayout(this.activity);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(56.0f)));
        ImageView closeBtn = new ImageView(this.activity);
        closeBtn.setImageResource(R.drawable.privacy_alert_close);
        LinearLayout.LayoutParams closeBtnParams = new LinearLayout.LayoutParams(dpToPx(24.0f), dpToPx(24.0f));
        closeBtnParams.setMarginStart(dpToPx(16.0f));
        closeBtn.setLayoutParams(closeBtnParams);
        closeBtn.setOnClickListener(v -> webDialog.dismiss());
        TextView titleText = new TextView(this.activity);
        titleText.setText(title);
        titleText.setTextSize(18.0f);
        titleText.setTextColor(Color.BLACK);
        titleText.setGravity(Gravity.CENTER);
        // Weight 1 lets the title take the remaining width; the 40 dp end margin matches the 16 dp
        // margin plus 24 dp button on the left, so the text centres on the screen.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        textParams.setMarginEnd(dpToPx(40.0f));
        titleText.setLayoutParams(textParams);
        titleBar.addView(closeBtn);
        titleBar.addView(titleText);
        WebView webView = new WebView(this.activity);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        mainLayout.addView(titleBar);
        mainLayout.addView(webView);
        webDialog.setContentView(mainLayout);
        webDialog.show();
    }

    public final void updateCheckbox(ImageView checkbox) {
        checkbox.setImageResource(this.privacyChecked ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
    }

    /**
     * Called when the host goes away; it only closes the login dialog.
     */
    public final void release() {
        dismissDialog();
    }

    public final void dismissDialog() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        // Cleared even when already null, so the silent sign-in callback finds no dialog and skips
        // its update.
        this.dialog = null;
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data, MethodChannel.Result result) {
        try {
            // Other request codes fall through without any reply.
            if (requestCode == loginRequestCode) {
                k_2<AuthAccount> task = AccountAuthManager.parseAuthResultFromIntent(data);
                if (task.v()) {
                    AuthAccount account = task.r();
                    // Prefers the authorization code, then the access token, then the ID token;
                    // e.g. with no code but an access token, the access token is sent.
                    String token = account.getAuthorizationCode();
                    if (token == null) {
                        String accessToken = account.getAccessToken();
                        if (accessToken == null) {
                            token = account.getIdToken();
                        } else {
                            token = accessToken;
                        }
                    }
                    Log.i("HuaweiLogin", "Huawei login success");
                    // Logs only whether each credential is present, never its value.
                    Log.i("HuaweiLogin", "Huawei login success, authAccount.accessToken present: " + (account.getAccessToken() != null));
                    Log.i("HuaweiLogin", "Huawei login success, authAccount.authorizationCode present: " + (account.getAuthorizationCode() != null));
                    // The reply is a JSON string with token, resultCode 600000, msg and op HUAWEI;
                    // with a null result the dialog is still dismissed.
                    if (token != null && token.length() != 0) {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("token", token);
                        jsonResult.put("resultCode", "600000");
                        jsonResult.put("msg", "获取Token成功");
                        jsonResult.put("op", "HUAWEI");
                        if (result != null) {
                            result.success(jsonResult.toString());
                        }
                        dismissDialog();
                        return;
                    }
                    // An empty token shows a toast but neither answers the result nor closes the
                    // dialog.
                    Toast.makeText(this.activity, "登录失败: Token为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Failure path: the task's exception message is logged and shown to the user, and
                // the result is left unanswered.
                Exception e = task.q();
                Log.e("HuaweiLogin", "sign in failed : " + e.getMessage());
                Toast.makeText(this.activity, "登录失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged, including the checked JSONException that put can
            // throw, without wrapping it.
            throw rethrowUnchecked(thrown);
        }
    }

    public final void setEventSink(EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }

    public final int dpToPx(float dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel; e.g. density 2.75 and 24 dp
        // give 66.5, so 66.
        return (int) ((this.activity.getResources().getDisplayMetrics().density * dp) + 0.5f);
    }

    public final EventChannel.EventSink getEventSink() {
        return this.eventSink;
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Declared to return RuntimeException so callers can write throw and the compiler sees the
        // path end.
        throw (T) thrown;
    }

    /**
     * Swallows every reply; used for the on-demand init so its true or false goes nowhere.
     */
    public static final class NoOpResult implements MethodChannel.Result {
        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {

        }

        @Override
        public void notImplemented() {

        }

        @Override
        public void success(Object result) {

        }
    }

    /**
     * Colour and action are fixed at construction; updateDrawState also removes the default link
     * underline.
     */
    public static final class LinkSpan extends ClickableSpan {
        public final Function0<Unit> action;
        public final int color;
        public LinkSpan(Function0<Unit> action, int color) {
            this.action = action;
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(this.color);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            // Runs the action given in setupPrivacyText, which opens the matching web page.
            this.action.invoke();
        }
    }

    /**
     * Holds nothing; its only instance is the static companion field.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
