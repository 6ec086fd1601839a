/*
 * Stand-in for HMS Account Kit, a sign-in service not served here. The sign-in intent names the
 * HMS sign-in screen, which these machines lack; silentSignIn answers later on the main thread
 * with the account last signed in through AccountAuthManager.parseAuthResultFromIntent.
 */
package com.huawei.hms.support.account.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;

import yg.k_2;

public class AccountAuthService {
    public static final String SIGN_IN_ACTION = "com.huawei.hms.account.signIn";
    public static AuthAccount lastSignedIn;

    private final AccountAuthParams params;

    public AccountAuthService(AccountAuthParams params) {
        this.params = params;
    }

    public Intent getSignInIntent() {
        return new Intent(SIGN_IN_ACTION).setPackage("com.huawei.hwid").putStringArrayListExtra("requested", params.requested);
    }

    public k_2<AuthAccount> silentSignIn() {
        final k_2<AuthAccount> task = new k_2<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (lastSignedIn != null) {
                task.succeed(lastSignedIn);
            } else {
                task.fail(new IllegalStateException("no account signed in"));
            }
        });
        return task;
    }
}
