// Stand-in for HMS Account Kit, a sign-in service not served here.
package com.huawei.hms.support.account.request;

import java.util.ArrayList;

public class AccountAuthParams {
    public static final AccountAuthParams DEFAULT_AUTH_REQUEST_PARAM = new AccountAuthParams(new ArrayList<>());

    /** What the sign-in requests: the scope uris and the flags set through the helper. */
    public final ArrayList<String> requested;

    AccountAuthParams(ArrayList<String> requested) {
        this.requested = requested;
    }
}
