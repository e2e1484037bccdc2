/*
 * The default implementations let a subclass override only what it needs: init does nothing,
 * homeContent returns an empty string, and proxyLocal returns null, which ProxyState answers with
 * a 404.
 */
package com.github.catvod.crawler;

import android.content.Context;

import java.util.Map;

/** TVBox 爬虫基类：jar 中的爬虫类继承它。 */
public abstract class Spider {
    public void init(Context context, String extend) throws Exception {
    }

    public String homeContent(boolean filter) throws Exception {
        return "";
    }

    /** 本地代理：返回 {状态码, Content-Type, InputStream}。 */
    public Object[] proxyLocal(Map<String, String> params) throws Exception {
        return null;
    }
}
