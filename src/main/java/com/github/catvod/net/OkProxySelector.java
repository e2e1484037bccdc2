/*
 * select returns a one-element list holding NO_PROXY for every URI, so connections go direct.
 * connectFailed ignores failures because there is no proxy to mark as down.
 */
package com.github.catvod.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/** 内置代理选择器：未设置代理规则时直连。 */
public final class OkProxySelector extends ProxySelector {
    @Override
    public List<Proxy> select(URI uri) {
        return Collections.singletonList(Proxy.NO_PROXY);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException error) {
    }
}
