/*
 * HostnameVerifier whose check is fixed by the selector given at construction: 0 delegates to
 * ExoPlayerManager.acceptAnyHostname, any other value to OkHttp.verifyHostname, and the delegate's
 * answer is returned unchanged.
 */
package com.example.peekpro.exoplayer;

import com.github.catvod.net.OkHttp;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class SwitchingHostnameVerifier implements HostnameVerifier {

    public final /* synthetic */ int selector;

    public /* synthetic */ SwitchingHostnameVerifier(int selector) {
        this.selector = selector;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        switch (this.selector) {
            case 0:
                return ExoPlayerManager.acceptAnyHostname(hostname, session);
            default:
                return OkHttp.verifyHostname(hostname, session);
        }
    }
}
