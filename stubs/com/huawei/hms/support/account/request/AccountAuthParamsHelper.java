// Stand-in for HMS Account Kit, a sign-in service not served here.
package com.huawei.hms.support.account.request;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects each requested flag name or scope uri as a string in a copy of the given params' list,
 * so the source params stay unchanged; createParams wraps that same list.
 */
public class AccountAuthParamsHelper {
    private final ArrayList<String> requested;

    public AccountAuthParamsHelper(AccountAuthParams params) {
        requested = new ArrayList<>(params.requested);
    }

    public AccountAuthParamsHelper setAuthorizationCode() {
        requested.add("authorizationCode");
        return this;
    }

    public AccountAuthParamsHelper setAccessToken() {
        requested.add("accessToken");
        return this;
    }

    public AccountAuthParamsHelper setMobileNumber() {
        requested.add("mobileNumber");
        return this;
    }

    public AccountAuthParamsHelper setScopeList(List<Scope> scopes) {
        for (Scope scope : scopes) {
            requested.add(scope.uri);
        }
        return this;
    }

    public AccountAuthParams createParams() {
        return new AccountAuthParams(requested);
    }
}
