// Stand-in for the carrier one-click login SDK (com.mobile.auth.gatewayauth), a sign-in service not served here.
package com.mobile.auth.gatewayauth;

import android.view.View;

public class AuthRegisterViewConfig {
    final View view;
    final CustomInterface customInterface;

    AuthRegisterViewConfig(View view, CustomInterface customInterface) {
        this.view = view;
        this.customInterface = customInterface;
    }

    public static class Builder {
        private View view;
        private CustomInterface customInterface;

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /**
         * The id is ignored here, while the SDK uses it to pick the part of the page that holds
         * the view.
         */
        public Builder setRootViewId(int rootViewId) {
            return this;
        }

        public Builder setCustomInterface(CustomInterface customInterface) {
            this.customInterface = customInterface;
            return this;
        }

        public AuthRegisterViewConfig build() {
            return new AuthRegisterViewConfig(view, customInterface);
        }
    }
}
