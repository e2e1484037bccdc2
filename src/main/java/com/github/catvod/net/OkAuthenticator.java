/*
 * Returning null tells OkHttp not to retry with credentials, so a 401 or 407 response reaches the
 * caller unchanged.
 */
package com.github.catvod.net;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/** 代理认证器：未设置代理账号时不作应答。 */
public final class OkAuthenticator implements Authenticator {
    @Override
    public Request authenticate(Route route, Response response) {
        return null;
    }
}
