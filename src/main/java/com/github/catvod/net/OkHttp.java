/*
 * Static holders created once when the class loads, so every caller gets the same selector and
 * authenticator instances. verifyHostname delegates to the default HttpsURLConnection verifier
 * captured at that moment, so later changes to that default are not seen here.
 */
package com.github.catvod.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/** TVBox 网络层：共享的代理选择器、代理认证器与主机名校验。 */
public final class OkHttp {
    private static final OkProxySelector SELECTOR = new OkProxySelector();
    private static final OkAuthenticator AUTHENTICATOR = new OkAuthenticator();
    private static final HostnameVerifier VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public static OkProxySelector selector() {
        return SELECTOR;
    }

    public static OkAuthenticator authenticator() {
        return AUTHENTICATOR;
    }

    public static boolean verifyHostname(String hostname, SSLSession session) {
        return VERIFIER.verify(hostname, session);
    }
}
