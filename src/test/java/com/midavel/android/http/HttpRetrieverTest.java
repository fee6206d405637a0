/*
 * Checks that the app map and raw page data are fetched from a live local portal and that both
 * fail quietly when nothing usable answers. The portal runs only inside the try block and is
 * stopped in finally. The last step needs an address where nothing listens, so it opens a socket
 * on a free port and closes it again before the request.
 */
package com.midavel.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.midavel.android.Utils;
import com.midavel.android.app.AuthActivity;
import com.midavel.android.context.SliderContext;
import com.midavel.android.net.NetUtils;
import com.midavel.portal.PortalServer;

import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRetrieverTest {

    @Test
    public void appMapComesFromAPortalAndNothingFromAFailingUrl() throws Exception {
        // Clears the static shared context left by earlier tests before the activity is built.
        SliderContext.instance = null;
        Robolectric.buildActivity(AuthActivity.class).setup();
        PortalServer portal = new PortalServer(Utils.getCheckoutUrlPath()).start(0);
        try {
            // without a session the portal answers that it knows no user
            assertEquals("failed", NetUtils.getAppMapJson(new URL(portal.url())).optString("status"));
            // an error status, then a port nobody listens on: no stream, no exception
            assertNull(HttpRetriever.getData(portal.url() + "/no/such/page").inputStream);
        } finally {
            portal.stop();
        }
        int closedPort;
        // Port 0 lets the system choose a free port. The socket closes at the end of this block,
        // so nothing listens on that port when the request below is sent.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A connection that cannot be made gives null rather than an exception.
        assertNull(NetUtils.getAppMapJson(new URL("http://127.0.0.1:" + closedPort)));
    }
}
