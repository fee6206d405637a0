/*
 * Runs the app's download command through CommandExecutorService against a local HTTP server, and
 * checks the answers a service helper listener receives and the file left on disk. setUp starts
 * AuthActivity and registers a listener that records the result code, data bundle and request
 * intent of each answer. download clears those records, asks the helper to start a download,
 * builds the service from the started intent and polls until a success or failure arrives. Each
 * test creates server, which tearDown stops.
 */
package com.midavel.android.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.midavel.android.App;
import com.midavel.android.app.AuthActivity;
import com.midavel.android.context.DownloadContext;
import com.midavel.android.context.SliderContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileActionCommandTest {
    private HttpServer server;
    /**
     * codes, results and requests are filled together by the listener, so the same index in each
     * belongs to the same answer.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<Bundle> results = new ArrayList<>();
    private final List<Intent> requests = new ArrayList<>();

    @Before
    public void setUp() {
        SliderContext.instance = null;
        Robolectric.buildActivity(AuthActivity.class).setup();
        App.getServiceHelper().addListener((requestId, requestIntent, resultCode, data) -> {
            codes.add(resultCode);
            results.add(data);
            requests.add(requestIntent);
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadReportsProgressThenSuccessWithTheSavedFile() throws Exception {
        // 64 KiB whose bytes count up from 0 and wrap every 256, so any reordered or missing chunk
        // changes the saved content.
        final byte[] content = new byte[64 * 1024];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload/report.pdf", exchange -> {
            // The declared length lets the client know the total, and the 64 flushed 1 KiB writes
            // give it partial reads to report progress on.
            exchange.sendResponseHeaders(200, content.length);
            OutputStream out = exchange.getResponseBody();
            for (int i = 0; i < content.length; i += 1024) {
                out.write(content, i, 1024);
                out.flush();
            }
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload/report.pdf";

        download(url, "report.pdf");

        // The last answer must be success and every earlier one a progress report. last > 1 means
        // at least two progress reports came first, each strictly higher than the one before and
        // at most 100.
        int last = codes.size() - 1;
        assertEquals(BaseCommand.RESPONSE_SUCCESS, (int) codes.get(last));
        assertTrue("progress reports before success", last > 1);
        int previous = 0;
        for (int i = 0; i < last; i++) {
            assertEquals(BaseCommand.RESPONSE_PROGRESS, (int) codes.get(i));
            int progress = results.get(i).getInt(BaseCommand.EXTRA_PROGRESS);
            assertTrue(progress > previous && progress <= 100);
            previous = progress;
        }
        assertTrue(App.getServiceHelper().check(requests.get(last), DownloadFileActionCommand.class));
        // file_uri holds a file URI string, which is turned back into a File to compare its bytes.
        File file = new File(URI.create(results.get(last).getString("file_uri")));
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void anErrorAnswerFailsAndLeavesNothingAtTheFilePath() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload/", exchange -> {
            byte[] page = "<h1>Error</h1>".getBytes();
            // gone.pdf is answered 404 and any other name 500, each with an HTML body that must
            // not be saved.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("gone.pdf") ? 404 : 500, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        for (String name : new String[]{"gone.pdf", "report.pdf"}) {
            URI url = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/upload/" + name);
            download(url.toString(), name);
            // download clears codes each round, so each name must give exactly one failure and no
            // progress reports.
            assertEquals(Arrays.asList(BaseCommand.RESPONSE_FAILURE), codes);
            assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    DownloadContext.getDestinationPath(url, name).getPath()).exists());
        }
    }

    /** The app's download command for url, run by the service as the system runs it, until it answers. */
    private void download(String url, String name) throws Exception {
        // Cleared so that each call's answers are checked alone.
        codes.clear();
        results.clear();
        requests.clear();
        App.getServiceHelper().downloadFileAction(url, name);
        Intent started = null;
        // The last started intent aimed at CommandExecutorService is the one the helper just sent.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(CommandExecutorService.class.getName())) {
                started = intent;
            }
        }
        Robolectric.buildService(CommandExecutorService.class, started).create().startCommand(0, 1);
        // Waits at most 200 rounds of 50 ms, about ten seconds, and idles the main looper each
        // round so work posted to it runs. If no answer arrives, the loop just ends and the
        // caller's assertions fail.
        for (int i = 0; i < 200 && !codes.contains(BaseCommand.RESPONSE_SUCCESS) && !codes.contains(BaseCommand.RESPONSE_FAILURE); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
