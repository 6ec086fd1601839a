/*
 * Connects a Flutter app to the phone-number one-click login SDK. Flutter first calls initSdk to
 * create the PhoneNumberAuthHelper with a secret. It then calls startLogin, which shows a
 * dialog-style authorization page and waits for a token. startLogin keeps the MethodChannel.Result
 * in pendingResult and sets loginInProgress; the shared tokenListener later answers that result at
 * most once and clears both, while the reset paths clear them without answering. Custom buttons on
 * the page never answer the result; instead they push string events ("navigateToLoginPage",
 * "wechatLogin") through the sink captured in onListen. The privacy checkbox choice is kept in
 * SharedPreferences so the page reopens with it, and it is forced to checked after a successful
 * token.
 */
package login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.CustomInterface;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.calvilix.shufa.ProtocolWebActivity;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Iterator;

import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Also serves as the StreamHandler for its event stream. Each instance keeps its own login state
 * for one Activity, but all instances share the static activeEventSink.
 */
public final class OneClickLoginHelper implements EventChannel.StreamHandler {

    public static final Companion Companion = new Companion();

    public static final String TAG = "OneClickLoginHelper";

    /**
     * Static copy of the latest sink so it can be read through Companion without an instance. It
     * is volatile so a write from onListen or onCancel is visible to other threads, and the last
     * of those calls on any instance wins.
     */
    public static volatile EventChannel.EventSink activeEventSink;

    /**
     * Supplies the application context for preferences and sizing, and is the host passed to
     * getLoginToken.
     */
    public final Activity activity;

    public final EventChannel eventChannel;

    /**
     * Null until initSdk succeeds. Every use checks for null, and startLogin refuses to run while
     * it is null.
     */
    public PhoneNumberAuthHelper authHelper;

    /**
     * Set by onListen and cleared by onCancel; events sent from the button callbacks while it is
     * null are dropped.
     */
    public EventChannel.EventSink eventSink;

    /**
     * The Flutter reply for the current startLogin call. Every path that answers it sets it to
     * null right after, so a later callback finds null and replies nothing.
     */
    public MethodChannel.Result pendingResult;

    /**
     * True from startLogin until a token callback or a reset clears it; while true, further
     * startLogin calls are rejected with ALREADY_IN_PROGRESS.
     */
    public boolean loginInProgress;

    /**
     * Created once in the constructor and handed to PhoneNumberAuthHelper.getInstance, then handed
     * again to setAuthListener on every login.
     */
    public final TokenResultListener tokenListener;

    /**
     * Builds a helper with no event channel; events still reach Flutter only through a sink passed
     * to onListen.
     */
    public OneClickLoginHelper(Activity activity) {
        this(activity, null);
    }

    /**
     * The listener is an inner class, so its callbacks read and clear this instance's authHelper,
     * loginInProgress and pendingResult.
     */
    public OneClickLoginHelper(Activity activity, EventChannel channel) {
        this.activity = activity;
        this.eventChannel = channel;
        this.tokenListener = new TokenResultListener() {
            @Override
            public void onTokenFailed(String error) {
                // Failure path: the code is read from the error JSON, and 700000 is treated as a
                // user cancel and reported as USER_CANCEL. Any other code, or an error string that
                // is not JSON, becomes TOKEN_ERROR carrying the raw error text.
                Log.e("OneClickLogin", "Token获取失败: " + error);
                boolean userCancelled;
                try {
                    String code = new JSONObject(error).optString("code", "");
                    if (!"700000".equals(code)) {
                        userCancelled = false;
                    } else {
                        userCancelled = true;
                        Log.d("OneClickLogin", "用户取消了登录，code: " + code);
                    }
                } catch (Exception e) {
                    userCancelled = false;
                }
                // The page is closed and the flag cleared on both branches, so a following
                // startLogin is accepted.
                if (OneClickLoginHelper.this.authHelper != null) {
                    OneClickLoginHelper.this.authHelper.quitLoginPage();
                }
                OneClickLoginHelper.this.loginInProgress = false;
                if (!userCancelled) {
                    if (OneClickLoginHelper.this.pendingResult != null) {
                        OneClickLoginHelper.this.pendingResult.error("TOKEN_ERROR", error, null);
                    }
                } else {
                    if (OneClickLoginHelper.this.pendingResult != null) {
                        OneClickLoginHelper.this.pendingResult.error("USER_CANCEL", "用户取消了登录", null);
                    }
                }
                // Cleared after either branch so no later callback can answer the same Result
                // twice.
                OneClickLoginHelper.this.pendingResult = null;
            }

            @Override
            public void onTokenSuccess(String token) {
                // The success callback also carries non-final codes. 600000 is the real token;
                // 600001 only means the page opened and leaves loginInProgress and pendingResult
                // untouched; any other code becomes a TOKEN_ERROR whose message is a small JSON of
                // code and msg.
                Log.d("OneClickLogin", "Token获取成功");
                try {
                    JSONObject jsonObject = new JSONObject(token);
                    String code = jsonObject.optString("code", "");
                    String message = jsonObject.optString("msg", "");
                    if ("600000".equals(code)) {
                        Log.d("OneClickLogin", "获取Token成功，关闭授权页");
                        if (OneClickLoginHelper.this.authHelper != null) {
                            OneClickLoginHelper.this.authHelper.quitLoginPage();
                        }
                        // A successful token is taken as acceptance of the agreements, so the
                        // checkbox is stored as checked and the next page opens pre-checked.
                        OneClickLoginHelper.this.writePrivacyState(OneClickLoginHelper.this.activity.getApplicationContext(), true);
                        Log.d("OneClickLogin", "已保存协议复选框状态为已勾选");
                        OneClickLoginHelper.this.loginInProgress = false;
                        MethodChannel.Result pendingResult = OneClickLoginHelper.this.pendingResult;
                        if (pendingResult != null) {
                            // Flutter receives the whole JSON string from the SDK, not just one
                            // field of it.
                            pendingResult.success(token);
                        }
                        OneClickLoginHelper.this.pendingResult = null;
                    } else if ("600001".equals(code)) {
                        Log.i("OneClickLogin", "唤起授权页成功（600001），等待用户完成授权操作");
                    } else {
                        Log.w("OneClickLogin", "Token获取失败，错误码: " + code + ", 错误信息: " + message);
                        if (OneClickLoginHelper.this.authHelper != null) {
                            OneClickLoginHelper.this.authHelper.quitLoginPage();
                        }
                        OneClickLoginHelper.this.loginInProgress = false;
                        // Example: a token string {"code":"123","msg":"x"} ends here as error
                        // TOKEN_ERROR with the message {"code":"123","msg":"x"}, rebuilt from the
                        // two fields only.
                        JSONObject errorJson = new JSONObject();
                        errorJson.put("code", code);
                        errorJson.put("msg", message);
                        String errorText = errorJson.toString();
                        if (OneClickLoginHelper.this.pendingResult != null) {
                            OneClickLoginHelper.this.pendingResult.error("TOKEN_ERROR", errorText, null);
                        }
                        OneClickLoginHelper.this.pendingResult = null;
                    }
                } catch (Exception e) {
                    // Reached when the string is not JSON, or when anything above throws. The raw
                    // string is then passed to Flutter as a successful token.
                    Log.d("OneClickLogin", "Token不是JSON格式，可能是正常token");
                    OneClickLoginHelper.this.loginInProgress = false;
                    if (OneClickLoginHelper.this.pendingResult != null) {
                        OneClickLoginHelper.this.pendingResult.success(token);
                    }
                    OneClickLoginHelper.this.pendingResult = null;
                }
            }
        };
    }

    /**
     * If a login is still flagged when this runs, it closes the SDK page and drops the local
     * state, leaving the pending Flutter call unanswered.
     */
    public final void recoverStaleLogin() {
        if (this.loginInProgress) {
            Log.w("OneClickLogin", "检测到MainActivity resume时仍有登录状态，可能是授权页异常消失，强制重置状态");
            if (this.authHelper != null) {
                this.authHelper.quitLoginPage();
            }
            resetState();
        }
    }

    /**
     * Like resetState, but it also closes the SDK page and logs any exception instead of throwing;
     * the pending Result is dropped unanswered.
     */
    public final void cleanupLoginState() {
        try {
            Log.d("OneClickLogin", "清理一键登录状态");
            if (this.authHelper != null) {
                this.authHelper.quitLoginPage();
            }
            this.loginInProgress = false;
            this.pendingResult = null;
            Log.d("OneClickLogin", "一键登录状态清理完成");
        } catch (Exception e) {
            Log.e("OneClickLogin", "清理一键登录状态失败", e);
        }
    }

    /**
     * Builds and installs the dialog-style page. It scales the design sizes to the screen,
     * installs a click listener for the checkbox, login button, protocol links and back actions,
     * then sets the AuthUIConfig and adds two custom views. If the main block throws, a minimal
     * config with the checkbox pre-checked is installed instead. Runs on every startLogin, so the
     * checkbox state read from preferences is fresh each time.
     */
    public final void configureAuthUi() {
        try {
            Context applicationContext = this.activity.getApplicationContext();
            int screenWidth = getScreenWidth(applicationContext);
            int screenHeight = getScreenHeight(applicationContext);
            float screenWidthPx = screenWidth;
            int screenWidthDp = pxToDp(applicationContext, screenWidthPx);
            float screenHeightPx = screenHeight;
            int screenHeightDp = pxToDp(applicationContext, screenHeightPx);
            // Scale the dialog from the 780x1688 design to the actual screen
            float scale = Math.min(screenWidthPx / 780.0f, screenHeightPx / 1688.0f);
            // Example: a 1080x2340 px screen gives scale min(1.3846, 1.3863) = 1.3846, so the
            // dialog is about 858 x 1094 px. At density 3 that is 286 x 365 dp, and the 55 px
            // corner becomes 18 dp.
            float dialogWidthPx = 620.0f * scale;
            float dialogHeightPx = scale * 790.0f;
            int dialogWidthDp = pxToDp(applicationContext, dialogWidthPx);
            int dialogHeightDp = pxToDp(applicationContext, dialogHeightPx);
            float cornerPx = scale * 40.0f;
            int cornerDp = pxToDp(applicationContext, cornerPx);
            Log.d("OneClickLogin", "设计稿尺寸: " + 780.0f + "px x " + 1688.0f + "px");
            Log.d("OneClickLogin", "实际屏幕尺寸: " + screenWidth + "px x " + screenHeight + "px (" + screenWidthDp + "dp x " + screenHeightDp + "dp)");
            Log.d("OneClickLogin", "缩放比例: " + scale);
            Log.d("OneClickLogin", "弹框尺寸: " + dialogWidthDp + "dp x " + dialogHeightDp + "dp (" + dialogWidthPx + "px x " + dialogHeightPx + "px)");
            Log.d("OneClickLogin", "圆角: " + cornerDp + "dp");
            // API level 26 gets a different orientation value from every other level; the value is
            // passed to setScreenOrientation below.
            int orientation = Build.VERSION.SDK_INT == Build.VERSION_CODES.O ? ActivityInfo.SCREEN_ORIENTATION_BEHIND : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            if (this.authHelper != null) {
                this.authHelper.setUIClickListener(new AuthUIControlClickListener() {
                    @Override
                    public void onClick(String code, Context context, String jsonString) {
                        Log.d("OneClickLogin", "授权页UI点击事件: " + code + ", jsonString: " + jsonString);
                        // Checkbox clicks are recognised by code 700005 or by keywords anywhere in
                        // the raw JSON. This check runs first and returns, so a checkbox event is
                        // never also treated as a login, protocol or back click.
                        if (jsonString.contains("isChecked") || jsonString.contains("\"checked\"") || jsonString.contains("checkbox") || jsonString.contains("privacyState") || "700005".equals(code)) {
                            Log.d("OneClickLogin", "检测到协议复选框点击事件，code: " + code + ", jsonString: " + jsonString);
                            try {
                                JSONObject jsonObject = new JSONObject(jsonString);
                                boolean checked;
                                // The state is taken from the first of isChecked, checked, state
                                // or privacyState that exists. If none exists, the saved value is
                                // flipped, so a saved false becomes true.
                                if (jsonObject.has("isChecked")) {
                                    checked = jsonObject.optBoolean("isChecked", false);
                                    Log.d("OneClickLogin", "从isChecked字段读取状态: " + checked);
                                } else if (jsonObject.has("checked")) {
                                    checked = jsonObject.optBoolean("checked", false);
                                    Log.d("OneClickLogin", "从checked字段读取状态: " + checked);
                                } else if (jsonObject.has("state")) {
                                    checked = jsonObject.optBoolean("state", false);
                                    Log.d("OneClickLogin", "从state字段读取状态: " + checked);
                                } else if (jsonObject.has("privacyState")) {
                                    checked = jsonObject.optBoolean("privacyState", false);
                                    Log.d("OneClickLogin", "从privacyState字段读取状态: " + checked);
                                } else {
                                    boolean savedState = OneClickLoginHelper.this.readPrivacyState(context);
                                    checked = !savedState;
                                    Log.d("OneClickLogin", "JSON中未找到状态字段，当前保存状态: " + savedState + "，切换为: " + checked);
                                }
                                OneClickLoginHelper.this.writePrivacyState(context, checked);
                                Log.d("OneClickLogin", "已保存协议复选框状态: " + checked);
                            } catch (Exception e) {
                                Log.e("OneClickLogin", "保存协议复选框状态失败", e);
                                // When the JSON cannot be parsed, the click still counts as a
                                // toggle of the saved state.
                                try {
                                    boolean savedState = OneClickLoginHelper.this.readPrivacyState(context);
                                    boolean toggled = !savedState;
                                    OneClickLoginHelper.this.writePrivacyState(context, toggled);
                                    Log.d("OneClickLogin", "解析失败，切换状态: " + savedState + " -> " + toggled);
                                } catch (Exception e2) {
                                    Log.e("OneClickLogin", "切换状态也失败", e2);
                                }
                            }
                            return;
                        }
                        // A login-button click (code 700003, or any JSON mentioning login or
                        // logBtn) stores the checkbox as checked. There is no return, so the
                        // protocol and back-code checks below still run for the same event.
                        if ("700003".equals(code) || jsonString.contains("login") || jsonString.contains("logBtn")) {
                            Log.d("OneClickLogin", "检测到登录按钮点击事件，code: " + code + ", jsonString: " + jsonString);
                            OneClickLoginHelper.this.writePrivacyState(context, true);
                            Log.d("OneClickLogin", "已保存协议复选框状态为已勾选（用户点击登录按钮）");
                        }
                        // Protocol-link click: the link is looked up under url, link, href and
                        // protocolUrl in that order, and the title under name and then title.
                        if ("700004".equals(code)) {
                            Log.d("OneClickLogin", "检测到协议点击事件，尝试解析URL");
                            try {
                                JSONObject protocolJson = new JSONObject(jsonString);
                                // optString with a null fallback gives null for a missing key, so
                                // each later lookup runs when the key is absent or its value is
                                // empty.
                                String url = protocolJson.optString("url", null);
                                if (url == null || url.length() == 0) {
                                    url = protocolJson.optString("link", null);
                                }
                                if (url == null || url.length() == 0) {
                                    url = protocolJson.optString("href", null);
                                }
                                if (url == null || url.length() == 0) {
                                    url = protocolJson.optString("protocolUrl", null);
                                }
                                String title = protocolJson.optString("name", null);
                                if (title == null || title.length() == 0) {
                                    title = protocolJson.optString("title", null);
                                }
                                if (url == null || url.length() == 0) {
                                    // Fall back to the first field whose value looks like a web link
                                    Iterator<String> keys = protocolJson.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        String value = protocolJson.optString(key, null);
                                        if (value != null && value.length() != 0 && (value.startsWith("http://") || value.startsWith("https://"))) {
                                            Log.d("OneClickLogin", "从字段 " + key + " 中找到URL: " + value);
                                            url = value;
                                            break;
                                        }
                                    }
                                }
                                // When no link is found nothing opens; the click is only logged.
                                if (url == null || url.length() == 0) {
                                    Log.w("OneClickLogin", "无法从 jsonString 中解析URL，jsonString: " + jsonString);
                                    return;
                                }
                                Log.d("OneClickLogin", "解析到协议URL: " + url + ", 标题: " + title);
                                try {
                                    // The page opens in ProtocolWebActivity with a url extra and,
                                    // when one was found, a title extra. A non-Activity context
                                    // gets one more flag added before the start.
                                    Intent intent = new Intent(context, ProtocolWebActivity.class);
                                    intent.putExtra("url", url);
                                    if (!(title == null || title.length() == 0)) {
                                        intent.putExtra("title", title);
                                    }
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    if (context instanceof Activity) {
                                        ((Activity) context).startActivity(intent);
                                    } else {
                                        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    }
                                    Log.d("OneClickLogin", "已启动ProtocolWebActivity显示协议页面: " + url);
                                } catch (Exception e) {
                                    Log.e("OneClickLogin", "启动协议页面失败", e);
                                }
                            } catch (Exception e) {
                                Log.e("OneClickLogin", "解析协议URL失败", e);
                            }
                        } else {
                            // Back actions (codes 700000, 700010, 700011) only clear the local
                            // flag and pending Result; they neither close the page nor answer
                            // Flutter. Any later token callback therefore finds pendingResult null
                            // and replies nothing.
                            switch (code) {
                                case "700000":
                                    Log.d("OneClickLogin", "用户点击返回按钮，重置登录状态");
                                    OneClickLoginHelper.this.resetState();
                                    return;
                                case "700010":
                                    Log.d("OneClickLogin", "用户点击左上角返回按钮，重置登录状态");
                                    OneClickLoginHelper.this.resetState();
                                    return;
                                case "700011":
                                    Log.d("OneClickLogin", "用户点击物理返回键，重置登录状态");
                                    OneClickLoginHelper.this.resetState();
                                    return;
                                default:
                                    break;
                            }
                        }
                    }
                });
            }
            // The number field sits one scaled corner radius below the top, and the login button
            // and other-login text are placed from it. With an offset of 18 dp, the button is at
            // 82 dp and the other-login text at 148 dp.
            int numberOffsetY = pxToDp(applicationContext, cornerPx);
            // Read on each call so the page opens with the last saved choice; it defaults to
            // unchecked when nothing was ever saved.
            boolean privacyChecked = readPrivacyState(applicationContext);
            Log.d("OneClickLogin", "读取协议复选框状态: " + privacyChecked);
            // The login button is 64 dp narrower than the dialog and has 32 dp margins on each
            // side, so a 286 dp dialog gets a 222 dp button.
            AuthUIConfig.Builder builder = new AuthUIConfig.Builder()
                    .setAppPrivacyOne("《用户协议》", "https://app.example/policies/protocol.html")
                    .setAppPrivacyTwo("《隐私政策》", "https://app.example/policies/privacy.html")
                    .setAppPrivacyColor(Color.parseColor("#3D3D3D"), Color.parseColor("#31C27C"))
                    .setPrivacyConectTexts(new String[]{"和", "", "和"}).setPrivacyOperatorIndex(0)
                    .setPrivacyState(privacyChecked).setPrivacyTextSizeDp(24).setProtocolAction("com.calvilix.shufa.protocolWeb")
                    .setCheckboxHidden(false).setUncheckedImgPath("checkbox_unchecked")
                    .setCheckedImgPath("checkbox_checked").setNavHidden(false).setNavReturnHidden(false).setNavColor(Color.TRANSPARENT)
                    .setNavReturnImgPath("privacy_alert_close").setNavReturnImgWidth(20).setNavReturnImgHeight(20)
                    .setNavReturnScaleType(ImageView.ScaleType.CENTER_INSIDE).setSwitchAccHidden(true)
                    .setSloganHidden(true).setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LOW_PROFILE).setDialogBottom(false).setDialogWidth(dialogWidthDp)
                    .setDialogHeight(dialogHeightDp).setDialogOffsetX(0).setDialogOffsetY(0).setNumFieldOffsetY(numberOffsetY)
                    .setNumberSizeDp(32).setNumberColor(Color.parseColor("#333333")).setLogBtnOffsetY(numberOffsetY + 64)
                    .setLogBtnHeight(50).setLogBtnWidth(dialogWidthDp - 64).setLogBtnMarginLeftAndRight(32).setLogBtnTextSizeDp(18)
                    .setLogBtnText("本机号码一键登录").setLogBtnTextColor(Color.WHITE)
                    .setLogBtnBackgroundPath("login_btn_bg");
            // Both positions are measured from the dialog height. A 365 dp dialog puts the WeChat
            // icon at 230 dp and the privacy text at 185 dp.
            int wechatTopDp = dialogHeightDp - 135;
            int privacyOffsetY = dialogHeightDp - 180;
            AuthUIConfig config = builder.setPrivacyOffsetY(privacyOffsetY).setPrivacyOffsetX(0)
                    .setPrivacyBefore("我已阅读并同意").setPrivacyTextSizeDp(12)
                    .setVendorPrivacyPrefix("《").setVendorPrivacySuffix("》")
                    .setPageBackgroundPath("dialog_page_background_rounded").setStatusBarColor(Color.TRANSPARENT).setNavColor(Color.TRANSPARENT)
                    .setLightColor(true).setScreenOrientation(orientation).create();
            // The config is installed before the custom views are added. Each custom view sits in
            // its own try, so a failure in one still lets the other be added.
            if (this.authHelper != null) {
                this.authHelper.setAuthUIConfig(config);
            }
            try {
                // The sizes chosen in createOtherLoginButton are overwritten by the layout params
                // set a few lines below; only this top margin and its rule remain.
                View otherLoginView = createOtherLoginButton(applicationContext, dialogWidthDp);
                int otherLoginTopDp = numberOffsetY + 130;
                int topMarginPx = dpToPx(applicationContext, otherLoginTopDp);
                AuthRegisterViewConfig otherLoginConfig = new AuthRegisterViewConfig.Builder().setView(otherLoginView).setRootViewId(0)
                        .setCustomInterface(new CustomInterface() {
                    @Override
                    public void onClick(Context context) {
                        Log.d("OneClickLogin", "点击其他手机号登录按钮，关闭授权页");
                        if (OneClickLoginHelper.this.authHelper != null) {
                            OneClickLoginHelper.this.authHelper.quitLoginPage();
                        }
                        OneClickLoginHelper.this.resetState();
                        try {
                            if (OneClickLoginHelper.this.eventSink != null) {
                                OneClickLoginHelper.this.eventSink.success("navigateToLoginPage");
                            }
                            Log.d("OneClickLogin", "已通知Flutter跳转到登录页");
                        } catch (Exception e) {
                            Log.e("OneClickLogin", "通知Flutter跳转失败", e);
                        }
                    }
                }).build();
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.topMargin = topMarginPx;
                otherLoginView.setLayoutParams(layoutParams);
                if (this.authHelper != null) {
                    this.authHelper.addAuthRegistViewConfig("other_login_button", otherLoginConfig);
                }
                Log.d("OneClickLogin", "其他手机号登录按钮添加成功，位置: 顶部=" + otherLoginTopDp + "dp");
            } catch (Exception e) {
                Log.e("OneClickLogin", "添加其他手机号登录按钮失败", e);
            }
            try {
                // The icon's top margin is dialogHeightDp - 135 dp, converted back to pixels for
                // the layout params.
                View wechatView = createWechatIcon(applicationContext);
                int topMarginPx = dpToPx(applicationContext, wechatTopDp);
                AuthRegisterViewConfig wechatConfig = new AuthRegisterViewConfig.Builder().setView(wechatView).setRootViewId(0)
                        .setCustomInterface(new CustomInterface() {
                    @Override
                    public void onClick(Context context) {
                        Log.d("OneClickLogin", "点击微信登录按钮");
                        // Refused with a toast unless the saved checkbox state is true; the UI
                        // listener above keeps that state current as the box is clicked.
                        if (!OneClickLoginHelper.this.readPrivacyState(context)) {
                            Log.w("OneClickLogin", "未勾选协议，无法登录");
                            Toast.makeText(context, "请先勾选同意登录协议", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (OneClickLoginHelper.this.authHelper != null) {
                            OneClickLoginHelper.this.authHelper.quitLoginPage();
                        }
                        // As with the other-login button, state is dropped without a reply and
                        // Flutter is told through a wechatLogin event.
                        OneClickLoginHelper.this.resetState();
                        try {
                            if (OneClickLoginHelper.this.eventSink != null) {
                                OneClickLoginHelper.this.eventSink.success("wechatLogin");
                            }
                            Log.d("OneClickLogin", "已通知Flutter调起微信登录");
                        } catch (Exception e) {
                            Log.e("OneClickLogin", "通知Flutter调起微信登录失败", e);
                        }
                    }
                }).build();
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.topMargin = topMarginPx;
                wechatView.setLayoutParams(layoutParams);
                if (this.authHelper != null) {
                    this.authHelper.addAuthRegistViewConfig("wechat_login_button", wechatConfig);
                }
                Log.d("OneClickLogin", "微信登录图标添加成功，位置: 顶部=" + wechatTopDp + "dp");
            } catch (Exception e) {
                Log.e("OneClickLogin", "添加微信登录图标失败", e);
            }
            Log.d("OneClickLogin", "弹框样式授权页UI配置完成");
        } catch (Exception e) {
            Log.e("OneClickLogin", "配置弹框样式授权页UI失败", e);
            try {
                // Fallback when the main block fails: a basic page with the checkbox pre-checked
                // and no custom views.
                AuthUIConfig fallbackConfig = new AuthUIConfig.Builder().setStatusBarColor(Color.WHITE).setNavColor(Color.WHITE).setLightColor(true).setPrivacyState(true).create();
                if (this.authHelper != null) {
                    this.authHelper.setAuthUIConfig(fallbackConfig);
                }
            } catch (Exception e2) {
                Log.e("OneClickLogin", "配置基本授权页UI也失败", e2);
            }
        }
    }

    /**
     * Returns a transparent 18 sp green text view, sized 50 dp high and 64 dp narrower than the
     * dialog; configureAuthUi replaces these layout params with its own.
     */
    public final TextView createOtherLoginButton(Context context, int dialogWidthDp) {
        TextView textView = new TextView(context);
        textView.setText("其他手机号登录");
        textView.setTextSize(18.0f);
        textView.setTextColor(Color.parseColor("#31C27C"));
        textView.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        int heightPx = dpToPx(context, 50.0f);
        int widthPx = dpToPx(context, dialogWidthDp - 64);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthPx, heightPx);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textView.setLayoutParams(layoutParams);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, 0, 0, 0);
        return textView;
    }

    /**
     * A 45 dp square with 15 dp padding on each side, which leaves 15 dp for the icon; at density
     * 2.75 the square is 124 px. A missing or failing login_wechat drawable leaves a plain green
     * square instead.
     */
    public final ImageView createWechatIcon(Context context) {
        ImageView imageView = new ImageView(context);
        int sizePx = dpToPx(context, 45.0f);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sizePx, sizePx);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageView.setLayoutParams(layoutParams);
        int paddingPx = dpToPx(context, 15.0f);
        imageView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        try {
            // The drawable is looked up by name at runtime, so a missing resource returns 0 rather
            // than failing the build.
            int identifier = context.getResources().getIdentifier("login_wechat", "drawable", context.getPackageName());
            if (identifier != 0) {
                imageView.setImageDrawable(ContextCompat.getDrawable(context, identifier));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Log.d("OneClickLogin", "微信登录图标加载成功");
            } else {
                Log.w("OneClickLogin", "找不到login_wechat资源");
                imageView.setBackgroundColor(Color.parseColor("#31C27C"));
            }
        } catch (Exception e) {
            Log.e("OneClickLogin", "加载微信登录图标失败", e);
            imageView.setBackgroundColor(Color.parseColor("#31C27C"));
        }
        return imageView;
    }

    /**
     * Clears both the instance sink and the static one. The static sink is cleared even if another
     * instance set it later.
     */
    @Override
    public void onCancel(Object arguments) {
        this.eventSink = null;
        activeEventSink = null;
        Log.d("OneClickLogin", "EventChannel监听已取消");
    }

    /**
     * The sink is stored on the instance for the button callbacks and statically for
     * Companion.getActiveEventSink.
     */
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        this.eventSink = events;
        activeEventSink = events;
        Log.d("OneClickLogin", "EventChannel监听已建立");
    }

    /**
     * Adding 0.5 before truncating rounds half up for positive values: 45 dp at density 2.75 is
     * 123.75 + 0.5, truncated to 124 px.
     */
    public final int dpToPx(Context context, float dp) {
        return (int) ((context.getResources().getDisplayMetrics().density * dp) + 0.5f);
    }

    /**
     * Reads the choice saved by writePrivacyState, or false when it was never saved.
     */
    public final boolean readPrivacyState(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("one_click_login_prefs", Context.MODE_PRIVATE);
        boolean checked = sharedPreferences.getBoolean("privacy_state", false);
        Log.d("OneClickLogin", "读取协议复选框状态: " + checked);
        return checked;
    }

    /**
     * Reads the default display's metrics through the window service. If the service or the
     * display is unavailable, the values of a fresh DisplayMetrics are returned, and the scaling
     * in configureAuthUi uses them as they are.
     */
    public final int getScreenHeight(Context context) {
        Object systemService = context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager windowManager = null;
        if (systemService instanceof WindowManager) {
            windowManager = (WindowManager) systemService;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (windowManager != null) {
            Display defaultDisplay = windowManager.getDefaultDisplay();
            if (defaultDisplay != null) {
                defaultDisplay.getMetrics(displayMetrics);
            }
        }
        return displayMetrics.heightPixels;
    }

    /**
     * Same lookup as getScreenHeight, but it returns the width in pixels.
     */
    public final int getScreenWidth(Context context) {
        Object systemService = context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager windowManager = null;
        if (systemService instanceof WindowManager) {
            windowManager = (WindowManager) systemService;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (windowManager != null) {
            Display defaultDisplay = windowManager.getDefaultDisplay();
            if (defaultDisplay != null) {
                defaultDisplay.getMetrics(displayMetrics);
            }
        }
        return displayMetrics.widthPixels;
    }

    /**
     * Order matters: the flag and pendingResult are set before any SDK call, so callbacks fired
     * during getLoginToken already find them. The listener and UI are installed before the page is
     * requested.
     */
    public final void startLogin(MethodCall methodCall, MethodChannel.Result result) {
        try {
            if (this.authHelper == null) {
                result.error("NOT_INITIALIZED", "SDK未初始化", null);
            } else if (this.loginInProgress) {
                Log.w("OneClickLogin", "登录正在进行中，忽略重复调用");
                result.error("ALREADY_IN_PROGRESS", "登录正在进行中，请勿重复调用", null);
            } else {
                this.loginInProgress = true;
                this.pendingResult = result;
                registerAuthListener();
                if (this.authHelper != null) {
                    this.authHelper.checkEnvAvailable();
                }
                configureAuthUi();
                Log.d("OneClickLogin", "准备调用getLoginToken，Activity: " + this.activity.getClass().getSimpleName());
                if (this.authHelper != null) {
                    // The reply to Flutter comes later from tokenListener, not from this method.
                    this.authHelper.getLoginToken(this.activity, 5000);
                }
                Log.d("OneClickLogin", "getLoginToken调用完成，等待回调");
            }
        } catch (Exception e) {
            // Any exception during setup is hidden from Flutter: state is cleared, a
            // navigateToLoginPage event is sent, and the call itself succeeds with null.
            Log.e("OneClickLogin", "一键登录失败", e);
            this.loginInProgress = false;
            this.pendingResult = null;
            try {
                if (this.eventSink != null) {
                    this.eventSink.success("navigateToLoginPage");
                }
                Log.d("OneClickLogin", "调用SDK失败，静默降级跳转到登录页");
            } catch (Exception e2) {
                Log.e("OneClickLogin", "发送EventChannel事件失败", e2);
            }
            result.success(null);
        }
    }

    /**
     * Must run before startLogin. A missing or blank secretInfo is rejected before authHelper is
     * touched; calling it again replaces authHelper with what getInstance returns.
     */
    public final void initSdk(MethodCall methodCall, MethodChannel.Result result) {
        try {
            String secretInfo = methodCall.argument("secretInfo");
            if (secretInfo == null || StringsKt.isBlank(secretInfo)) {
                result.error("INVALID_ARGUMENT", "secretInfo is required", null);
                return;
            }
            PhoneNumberAuthHelper instance = PhoneNumberAuthHelper.getInstance(this.activity.getApplicationContext(), this.tokenListener);
            this.authHelper = instance;
            if (instance != null) {
                instance.setAuthSDKInfo(secretInfo);
            }
            Log.d("OneClickLogin", "一键登录SDK初始化成功");
            result.success(Boolean.TRUE);
        } catch (Exception e) {
            Log.e("OneClickLogin", "初始化一键登录SDK失败", e);
            result.error("INIT_ERROR", "初始化失败: " + e.getMessage(), null);
        }
    }

    /**
     * The inverse of dpToPx with the same half-up rounding: 858.46 px at density 3 is 286.15 +
     * 0.5, truncated to 286 dp.
     */
    public final int pxToDp(Context context, float px) {
        return (int) ((px / context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Clears only the Java-side state; it neither closes the SDK page nor answers pendingResult,
     * so a waiting Flutter call gets no reply from this path.
     */
    public final void resetState() {
        Log.d("OneClickLogin", "重置登录状态");
        this.loginInProgress = false;
        this.pendingResult = null;
    }

    /**
     * commit writes synchronously and returns whether it succeeded; the key is then read back so
     * the stored value is logged.
     */
    public final void writePrivacyState(Context context, boolean checked) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("one_click_login_prefs", Context.MODE_PRIVATE);
        Log.d("OneClickLogin", "保存协议复选框状态: " + checked + ", 保存结果: " + sharedPreferences.edit().putBoolean("privacy_state", checked).commit());
        Log.d("OneClickLogin", "验证保存结果: 读取到的状态为 " + sharedPreferences.getBoolean("privacy_state", false));
    }

    /**
     * Reinstalls tokenListener on the helper before each login; without a helper it only logs a
     * warning and returns.
     */
    public final void registerAuthListener() {
        try {
            if (this.authHelper == null) {
                Log.w("OneClickLogin", "SDK未初始化，无法设置回调");
                return;
            }
            this.authHelper.setAuthListener(this.tokenListener);
            Log.d("OneClickLogin", "设置获取Token回调成功");
        } catch (Exception e) {
            Log.e("OneClickLogin", "设置获取Token回调失败", e);
        }
    }

    /**
     * Gives static access to the sink from the most recent onListen. It is null before any
     * listener and after any onCancel.
     */
    public static final class Companion {

        public Companion() {
        }

        public final EventChannel.EventSink getActiveEventSink() {
            return OneClickLoginHelper.activeEventSink;
        }
    }
}
