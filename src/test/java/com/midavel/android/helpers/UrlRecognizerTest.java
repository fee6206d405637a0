/*
 * Initialises UrlRecognizer with a Pref that holds the server address. The tests check how
 * relative, absolute and null addresses become final URLs, and how a recognised address is
 * classed: portal page, portal file, other host or non-web link. init and get work on shared
 * state, so each test sets its server before calling init.
 */
package com.midavel.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.midavel.android.Pref;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlRecognizerTest {

    @Test
    public void resolvesRelativeUrlsAgainstTheCurrentServerAndLeavesAbsoluteOnes() throws Exception {
        Pref pref = new Pref(RuntimeEnvironment.getApplication());
        pref.setServer(new URL("http://portal.test:8080"));
        UrlRecognizer.init(pref);

        assertEquals("http://portal.test:8080/m/index.php", UrlRecognizer.getFinalURL("/m/index.php"));
        // A relative path without a leading slash still resolves under the server root.
        assertEquals("http://portal.test:8080/m/theme.json", UrlRecognizer.getFinalURL("m/theme.json"));
        assertEquals("https://other.test/a?b=1", UrlRecognizer.getFinalURL("https://other.test/a?b=1"));
        assertEquals("file:///android_asset/www/offline.html", UrlRecognizer.getFinalURL("file:///android_asset/www/offline.html"));
        // Null gives an empty string, not an exception.
        assertEquals("", UrlRecognizer.getFinalURL(null));
        // An explicit base URL is used instead of the stored server.
        assertEquals("http://second.test/m/", UrlRecognizer.getFinalURL("/m/", new URL("http://second.test")));

        // a new server counts once the cache is cleared, as after a new site map
        assertTrue(UrlRecognizer.get("/m/list.php").isAppHost());
        pref.setServer(new URL("http://second.test"));
        UrlRecognizer.clearCache();
        assertEquals("http://second.test/m/list.php", UrlRecognizer.get("/m/list.php").getFinalUrl());
    }

    @Test
    public void tellsPortalPagesFromFilesOtherHostsAndNonWebLinks() throws Exception {
        Pref pref = new Pref(RuntimeEnvironment.getApplication());
        pref.setServer(new URL("https://portal.test"));
        UrlRecognizer.init(pref);

        UrlRecognizer page = UrlRecognizer.get("/m/tasks/index.php?id=3");
        // A plain portal page is valid, on the app host and clickable, and it is not a service
        // address.
        assertTrue(page.isValid() && page.IS_VALID_URL && page.isAppHost() && page.isClick());
        assertFalse(page.isServiceUrl());
        // An address with a fragment (#comments) is not treated as a click.
        assertFalse(UrlRecognizer.get("/m/tasks/index.php#comments").isClick());

        // The host comparison ignores case, and the %20 in the path is decoded, so the file name
        // is "my report.pdf".
        UrlRecognizer file = UrlRecognizer.get("https://PORTAL.test/upload/my%20report.pdf");
        assertTrue(file.isAppHost() && file.isServiceUrl());
        assertEquals("my report.pdf", file.getFileName("unnamed"));
        // "/" has no file name, so the given fallback is returned.
        assertEquals("unnamed", UrlRecognizer.get("/").getFileName("unnamed"));

        assertFalse(UrlRecognizer.get("https://other.test/m/index.php").isAppHost());
        UrlRecognizer mail = UrlRecognizer.get("mailto:someone@portal.test");
        assertTrue(mail.isValid());
        // A mailto link counts as valid, but IS_VALID_URL is false because it is not a web
        // address.
        assertFalse(mail.IS_VALID_URL);
        assertFalse(UrlRecognizer.get("").isValid());
    }
}
