// Stand-in for HMS Account Kit, a sign-in service not served here.
package com.huawei.hms.support.account.result;

import android.os.Bundle;

/** The signed-in account, read from the sign-in result's extras. */
public class AuthAccount {
    private final Bundle extras;

    public AuthAccount(Bundle extras) {
        this.extras = extras;
    }

    public String getDisplayName() {
        return extras.getString("displayName");
    }

    public String getAvatarUriString() {
        return extras.getString("avatarUri");
    }

    public String getAuthorizationCode() {
        return extras.getString("authorizationCode");
    }

    public String getAccessToken() {
        return extras.getString("accessToken");
    }

    public String getIdToken() {
        return extras.getString("idToken");
    }
}
