/*
 * Plain JUnit checks, without Robolectric, of the Utils URL helpers as the login flow uses them.
 * They cover turning a typed address into a URL and deriving the account's host and port. They
 * also cover joining the checkout path and choosing or replacing the scheme.
 */
package com.midavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.midavel.android.accounts.UserAccount;

import java.net.URL;

import org.junit.Test;

/**
 * The server address as the login form hands it on: made a URL, kept in the account, joined
 * with the checkout path.
 */
public class UtilsUrlTest {

    private static final String CHECKOUT = "/mobile/checkout.php";

    @Test
    public void typedAddressBecomesTheAccountsServerAndCheckoutUrl() throws Exception {
        // Surrounding spaces are trimmed and, with no scheme typed, https is assumed while the
        // port and path are kept.
        UserAccount account = new UserAccount(Utils.makeValidUrl("  portal.example:8443/company/  "), "admin", "secret");
        assertEquals(new URL("https://portal.example:8443/company/"), account.serverUrl);
        // A non-default port such as 8443 stays in the host-and-port string.
        assertEquals("portal.example:8443", account.getServerWithPort());
        // The account's path /company/ is dropped: the checkout path replaces it rather than being
        // appended to it.
        assertEquals(new URL("https://portal.example:8443/mobile/checkout.php"), Utils.appendUrlPath(account.serverUrl, CHECKOUT));

        // the stored server may already be a checkout URL: the path is replaced, not added to
        URL checkout = Utils.appendUrlPath(account.serverUrl, CHECKOUT);
        assertEquals(checkout, Utils.appendUrlPath(checkout, CHECKOUT));

        UserAccount onDefaultPort = new UserAccount(Utils.makeValidUrl("https://portal.example:443"), "admin", "secret");
        // Port 443 is https's default, so it is left out and only the host remains.
        assertEquals("portal.example", onDefaultPort.getServerWithPort());
    }

    @Test
    public void schemeIsKeptIfTypedElseHttpsThenHttpOnRetry() throws Exception {
        assertFalse(Utils.urlHasScheme("portal.example:8080"));
        // Scheme detection ignores case, so upper-case HTTP counts.
        assertTrue(Utils.urlHasScheme("HTTP://portal.example"));
        assertEquals(new URL("http://portal.example"), Utils.makeValidUrl("http://portal.example"));
        // The second argument supplies the scheme only because none was typed.
        assertEquals(new URL("http://portal.example"), Utils.makeValidUrl("portal.example", "http"));
        // Only the protocol changes; host, port 8080 and path /x are kept.
        assertEquals(new URL("https://portal.example:8080/x"), Utils.setUrlProtocol(new URL("http://portal.example:8080/x"), "https"));
        // Unusable input yields null rather than an exception: empty text, a bare scheme, or a
        // space and a non-numeric port.
        assertNull(Utils.makeValidUrl(""));
        assertNull(Utils.makeValidUrl("https://"));
        assertNull(Utils.makeValidUrl("portal example:port"));
    }
}
