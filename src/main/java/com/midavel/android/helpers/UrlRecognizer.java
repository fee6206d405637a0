package com.midavel.android.helpers;

import com.midavel.android.Pref;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Resolves URLs against the current portal server and tells where a link should open.
 */
public class UrlRecognizer {
    /**
     * A leading scheme such as "tel:" or "mailto:" marks a URL as absolute, so it is never
     * resolved against the server.
     */
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");
    /**
     * Case-insensitive match on .php, .htm or .html at the end of the file name.
     */
    private static final Pattern PAGE_EXTENSION = Pattern.compile("(?i)\\.(php|html?)$");

    private static Pref pref;
    /**
     * Keyed by the raw URL string. Each entry keeps the server that was current when it was built,
     * so init clears the cache when the server changes.
     */
    private static final Map<String, UrlRecognizer> cache = new HashMap<String, UrlRecognizer>();

    /** http(s): fit for navigation inside the app. */
    public final boolean IS_VALID_URL;

    private final String finalUrl;
    private final URI uri;
    private final boolean appHost;

    private UrlRecognizer(String url, URL server) {
        finalUrl = getFinalURL(url, server);
        uri = parse(finalUrl);
        String scheme = uri != null ? uri.getScheme() : null;
        IS_VALID_URL = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        // Only hosts are compared. Scheme and port are ignored.
        appHost = server != null && uri != null && server.getHost().equalsIgnoreCase(uri.getHost());
    }

    /**
     * The URL fallback catches strings that URI rejects, such as ones with spaces. The
     * multi-argument URI constructor quotes illegal characters. The result is null when both
     * attempts fail.
     */
    private static URI parse(String url) {
        try {
            return new URI(url);
        } catch (URISyntaxException e) {
            try {
                URL u = new URL(url);
                return new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef());
            } catch (MalformedURLException | URISyntaxException e2) {
                return null;
            }
        }
    }

    public static void init(Pref preferences) {
        pref = preferences;
        clearCache();
    }

    public static synchronized void clearCache() {
        cache.clear();
    }

    /**
     * Synchronized because the map is shared across threads, and two callers must not both build
     * the same entry.
     */
    public static synchronized UrlRecognizer get(String url) {
        UrlRecognizer result = cache.get(url);
        if (result == null) {
            result = new UrlRecognizer(url, currentServer());
            cache.put(url, result);
        }
        return result;
    }

    private static URL currentServer() {
        return pref != null ? pref.getServer() : null;
    }

    public static String getFinalURL(String url) {
        return getFinalURL(url, currentServer());
    }

    /**
     * A relative URL resolved against the server; an absolute one (any scheme) as it is; null gives "".
     */
    public static String getFinalURL(String url, URL server) {
        if (url == null) {
            return "";
        }
        // An empty string is returned as it is rather than resolved to the server root.
        if (url.isEmpty() || server == null || SCHEME.matcher(url).find()) {
            return url;
        }
        try {
            return new URL(server, url).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    public boolean isValid() {
        // An empty finalUrl means the input was null or "". The empty string still parses as a
        // URI, so it needs this check.
        return uri != null && !finalUrl.isEmpty();
    }

    public boolean isAppHost() {
        return appHost;
    }

    /**
     * A file on the portal (a path with an extension other than a page's): the WebView has no
     * download handling, so it opens outside.
     */
    public boolean isServiceUrl() {
        String name = getFileName("");
        return appHost && name.contains(".") && !PAGE_EXTENSION.matcher(name).find();
    }

    /** A link to another page opens a new page; an in-page anchor (#...) loads in the same view. */
    public boolean isClick() {
        // An unparsable URL counts as a click.
        return uri == null || uri.getRawFragment() == null;
    }

    public String getFinalUrl() {
        return finalUrl;
    }

    public URL getObjUrl() {
        try {
            // toURL throws IllegalArgumentException for a relative URI, so that exception is
            // caught as well.
            return uri != null ? uri.toURL() : new URL(finalUrl);
        } catch (MalformedURLException | IllegalArgumentException e) {
            return null;
        }
    }

    public URI getObjUri() {
        return uri;
    }

    /**
     * The last path segment, decoded, or defaultName when the path has none.
     */
    public String getFileName(String defaultName) {
        String path = uri != null ? uri.getPath() : null;
        // getPath is already decoded. A path ending in '/' gives an empty name and therefore
        // defaultName.
        String name = path != null ? path.substring(path.lastIndexOf('/') + 1) : "";
        return name.isEmpty() ? defaultName : name;
    }
}
