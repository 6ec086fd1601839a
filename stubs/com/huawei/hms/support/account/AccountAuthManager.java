// Stand-in for HMS Account Kit, a sign-in service not served here.
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

import yg.k_2;

public class AccountAuthManager {
    public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
        return new AccountAuthService(params);
    }

    /** A complete task: the account from the result's extras, or a failure when there is none. */
    public static k_2<AuthAccount> parseAuthResultFromIntent(Intent data) {
        k_2<AuthAccount> task = new k_2<>();
        if (data == null || data.getExtras() == null || data.getExtras().isEmpty()) {
            task.fail(new IllegalStateException("sign in failed: no account in the result"));
        } else {
            AccountAuthService.lastSignedIn = new AuthAccount(data.getExtras());
            task.succeed(AccountAuthService.lastSignedIn);
        }
        return task;
    }
}
