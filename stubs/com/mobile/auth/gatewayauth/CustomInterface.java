// Stand-in for the carrier one-click login SDK (com.mobile.auth.gatewayauth), a sign-in service not served here.
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface CustomInterface {
    void onClick(Context context);
}
