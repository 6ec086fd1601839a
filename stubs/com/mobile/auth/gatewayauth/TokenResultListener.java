// Stand-in for the carrier one-click login SDK (com.mobile.auth.gatewayauth), a sign-in service not served here.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
