// Stand-in for HMS Account Kit, a sign-in service not served here.
package com.huawei.hms.support.api.entity.auth;

public class Scope {
    public final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
