/*
 * Stand-in for the carrier one-click login SDK (com.mobile.auth.gatewayauth), a sign-in service not
 * served here. The page keeps only what it shows: the consent state, the login button's text and
 * the two app-privacy links; the other settings are taken and left unused.
 */
package com.mobile.auth.gatewayauth;

import android.widget.ImageView;

public class AuthUIConfig {
    boolean privacyState;
    String logBtnText = "";
    String[] privacyOne;
    String[] privacyTwo;

    public static class Builder {
        private final AuthUIConfig config = new AuthUIConfig();

        public Builder setPrivacyState(boolean state) { config.privacyState = state; return this; }
        public Builder setLogBtnText(String text) { config.logBtnText = text; return this; }
        public Builder setAppPrivacyOne(String name, String url) { config.privacyOne = new String[]{name, url}; return this; }
        public Builder setAppPrivacyTwo(String name, String url) { config.privacyTwo = new String[]{name, url}; return this; }
        /**
         * From here on each setter ignores its argument and only returns the builder, unlike the
         * SDK, which applies the setting to the authorization page, such as colours, sizes,
         * offsets, images, navigation bar and dialog mode.
         */
        public Builder setAppPrivacyColor(int baseColor, int linkColor) { return this; }
        public Builder setPrivacyConectTexts(String[] texts) { return this; }
        public Builder setPrivacyOperatorIndex(int index) { return this; }
        public Builder setPrivacyTextSizeDp(int size) { return this; }
        public Builder setProtocolAction(String action) { return this; }
        /**
         * The page here still shows the consent checkbox, whereas the SDK hides it.
         */
        public Builder setCheckboxHidden(boolean hidden) { return this; }
        public Builder setUncheckedImgPath(String path) { return this; }
        public Builder setCheckedImgPath(String path) { return this; }
        public Builder setNavHidden(boolean hidden) { return this; }
        public Builder setNavReturnHidden(boolean hidden) { return this; }
        public Builder setNavColor(int color) { return this; }
        public Builder setNavReturnImgPath(String path) { return this; }
        public Builder setNavReturnImgWidth(int width) { return this; }
        public Builder setNavReturnImgHeight(int height) { return this; }
        public Builder setNavReturnScaleType(ImageView.ScaleType scaleType) { return this; }
        public Builder setSwitchAccHidden(boolean hidden) { return this; }
        public Builder setSloganHidden(boolean hidden) { return this; }
        public Builder setStatusBarUIFlag(int flag) { return this; }
        public Builder setDialogBottom(boolean bottom) { return this; }
        public Builder setDialogWidth(int width) { return this; }
        public Builder setDialogHeight(int height) { return this; }
        public Builder setDialogOffsetX(int offset) { return this; }
        public Builder setDialogOffsetY(int offset) { return this; }
        public Builder setNumFieldOffsetY(int offset) { return this; }
        public Builder setNumberSizeDp(int size) { return this; }
        public Builder setNumberColor(int color) { return this; }
        public Builder setLogBtnOffsetY(int offset) { return this; }
        public Builder setLogBtnHeight(int height) { return this; }
        public Builder setLogBtnWidth(int width) { return this; }
        public Builder setLogBtnMarginLeftAndRight(int margin) { return this; }
        public Builder setLogBtnTextSizeDp(int size) { return this; }
        public Builder setLogBtnTextColor(int color) { return this; }
        public Builder setLogBtnBackgroundPath(String path) { return this; }
        public Builder setPrivacyOffsetY(int offset) { return this; }
        public Builder setPrivacyOffsetX(int offset) { return this; }
        public Builder setPrivacyBefore(String text) { return this; }
        public Builder setVendorPrivacyPrefix(String prefix) { return this; }
        public Builder setVendorPrivacySuffix(String suffix) { return this; }
        public Builder setPageBackgroundPath(String path) { return this; }
        public Builder setStatusBarColor(int color) { return this; }
        public Builder setLightColor(boolean light) { return this; }
        public Builder setScreenOrientation(int orientation) { return this; }

        public AuthUIConfig create() {
            return config;
        }
    }
}
