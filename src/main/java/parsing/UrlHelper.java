/*
 * Adds https: in front of protocol-relative URLs and returns every other value unchanged, null
 * included.
 */
package parsing;

/** Protocol-relative URLs ("//host/...") get https. */
public final class UrlHelper {
    public static String fixUrl(String url) {
        if (url != null && url.startsWith("//")) {
            return "https:" + url;
        }
        return url;
    }
}
