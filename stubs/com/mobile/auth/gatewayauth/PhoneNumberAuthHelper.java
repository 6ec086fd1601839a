/*
 * Stand-in for the carrier one-click login SDK (com.mobile.auth.gatewayauth), a sign-in service not
 * served here. getLoginToken shows a plain authorization page as a Dialog on the given activity;
 * its taps report UI click codes and token results as the SDK does, and a checked login hands out
 * a new random token each time.
 */
package com.mobile.auth.gatewayauth;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PhoneNumberAuthHelper {
    private TokenResultListener tokenListener;
    private AuthUIControlClickListener clickListener;
    private AuthUIConfig config = new AuthUIConfig();
    private final Map<String, AuthRegisterViewConfig> registeredViews = new LinkedHashMap<>();
    private Dialog page;

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        PhoneNumberAuthHelper helper = new PhoneNumberAuthHelper();
        helper.tokenListener = listener;
        return helper;
    }

    /**
     * The secret is ignored here, whereas the SDK needs it to authenticate the app before any
     * login.
     */
    public void setAuthSDKInfo(String secretInfo) {
    }

    public void setAuthListener(TokenResultListener listener) {
        tokenListener = listener;
    }

    /**
     * Does nothing and reports nothing here, whereas the SDK tells the token listener whether
     * one-click login is available.
     */
    public void checkEnvAvailable() {
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        clickListener = listener;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        this.config = config;
    }

    public void addAuthRegistViewConfig(String name, AuthRegisterViewConfig viewConfig) {
        registeredViews.put(name, viewConfig);
    }

    /**
     * The timeout is ignored, so an open page never times out, unlike the SDK, which reports a
     * failure when the request runs past it.
     */
    public void getLoginToken(final Context context, int timeout) {
        quitLoginPage();
        page = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(context);
        close.setText("关闭");
        close.setOnClickListener(v -> {
            click("700000", context, json());
            quitLoginPage();
            tokenListener.onTokenFailed(json("code", "700000", "msg", "用户取消登录"));
        });
        final CheckBox consent = new CheckBox(context);
        consent.setText("我已阅读并同意");
        consent.setChecked(config.privacyState);
        consent.setOnClickListener(v -> click("700005", context, json("isChecked", consent.isChecked())));
        Button login = new Button(context);
        login.setText(config.logBtnText);
        login.setOnClickListener(v -> {
            click("700003", context, json("isChecked", consent.isChecked()));
            if (consent.isChecked()) {
                tokenListener.onTokenSuccess(json("code", "600000", "msg", "获取token成功", "token", UUID.randomUUID().toString()));
            }
        });
        layout.addView(close);
        layout.addView(login);
        layout.addView(consent);
        for (final String[] link : new String[][]{config.privacyOne, config.privacyTwo}) {
            if (link != null) {
                TextView linkView = new TextView(context);
                linkView.setText(link[0]);
                linkView.setOnClickListener(v -> click("700004", context, json("name", link[0], "url", link[1])));
                layout.addView(linkView);
            }
        }
        RelativeLayout custom = new RelativeLayout(context);
        for (final AuthRegisterViewConfig viewConfig : registeredViews.values()) {
            if (viewConfig.view.getParent() != null) {
                ((ViewGroup) viewConfig.view.getParent()).removeView(viewConfig.view);
            }
            viewConfig.view.setOnClickListener(v -> viewConfig.customInterface.onClick(context));
            custom.addView(viewConfig.view);
        }
        layout.addView(custom);
        page.setContentView(layout);
        page.show();
        tokenListener.onTokenSuccess(json("code", "600001", "msg", "唤起授权页成功"));
    }

    public void quitLoginPage() {
        if (page != null) {
            page.dismiss();
            page = null;
        }
    }

    private void click(String code, Context context, String jsonString) {
        if (clickListener != null) {
            clickListener.onClick(code, context, jsonString);
        }
    }

    private static String json(Object... keysAndValues) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return object.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
