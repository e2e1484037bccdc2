/*
 * A Spider whose answers depend on the extend string given to init. init refuses a null context
 * and keeps the string. homeContent throws IllegalStateException for "boom" and
 * NoClassDefFoundError for "missing". proxyLocal fails the same way when its url parameter is
 * "missing".
 */
package com.github.catvod.spider;

import android.content.Context;

import com.github.catvod.crawler.Spider;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Stands for a spider that a jar brings: found through the class loader's parent. */
public class Demo extends Spider {
    private String ext;

    @Override
    public void init(Context context, String extend) {
        if (context == null) {
            throw new IllegalStateException("no context");
        }
        ext = extend;
    }

    @Override
    public String homeContent(boolean filter) {
        if ("boom".equals(ext)) {
            throw new IllegalStateException("home failed");
        }
        if ("missing".equals(ext)) {
            throw new NoClassDefFoundError("com/example/Missing");
        }
        // ext becomes the only class name, so "movies" gives {"class":["movies"]}. Without init
        // the list reads ["null"].
        return "{\"class\":[\"" + ext + "\"]}";
    }

    @Override
    public Object[] proxyLocal(Map<String, String> params) {
        if ("missing".equals(params.get("url"))) {
            throw new NoClassDefFoundError("com/example/Missing");
        }
        byte[] body = ("proxied " + params.get("url")).getBytes(StandardCharsets.UTF_8);
        // The reply is status, MIME type and body stream: url "a" gives 200, text/plain and the
        // UTF-8 bytes of "proxied a".
        return new Object[] {200, "text/plain", new ByteArrayInputStream(body)};
    }
}
