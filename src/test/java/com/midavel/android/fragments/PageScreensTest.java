/*
 * Serves list data from a local HttpServer and opens a WebViewFragment on it. The test then calls
 * the page plugin through Cordova's plugin manager, as page script would. The calls cover
 * openBXTable list screens (search, marking, multiple choice, sections, alphabet index, arrows),
 * the native input bar and the photo viewer. Whatever the app sends back to the page is read by
 * popping Cordova's native-to-JS queue, which is reached by reflection. Every wait goes through
 * waitFor, which fails the test after ten seconds.
 */
package com.midavel.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.midavel.android.AppActivity;
import com.midavel.android.AppHarness;
import com.midavel.android.R;
import com.midavel.android.adapters.ListAdapter;
import com.midavel.android.controllers.GalleryController;
import com.midavel.android.web.WebViewFragment;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageScreensTest {
    /**
     * One category, "users", with three rows; searching "bor" leaves only Boris.
     */
    private static final String TABLE = "{\"data\":{\"users\":[{\"ID\":\"1\",\"NAME\":\"Anna\"},{\"ID\":\"2\",\"NAME\":\"Boris\"},{\"ID\":\"3\",\"NAME\":\"Bella\"}]},\"names\":{\"users\":\"Users\"}}";
    // two categories, the first with a section (Zoe, in none, is dropped but indexed), and a footer
    private static final String TABLES = "{\"data\":{\"a\":[{\"ID\":\"1\",\"NAME\":\"Anna\",\"SECTION_ID\":\"s\",\"ACCESSORY_URL\":{\"URL\":\"/more\"}},"
            + "{\"ID\":\"4\",\"NAME\":\"Zoe\"}],\"b\":[{\"ID\":\"2\",\"NAME\":\"Ann\"},{\"ID\":\"3\",\"NAME\":\"Bella\"}]},"
            + "\"sections\":{\"a\":[{\"ID\":\"s\",\"NAME\":\"S\"}]},\"TABLE_SETTINGS\":{\"footer\":\"end\"}}";
    /**
     * A copy-on-write list, because the server's handler thread adds paths while the test thread
     * reads them.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private AppActivity activity;
    private CordovaWebView web;
    private WebViewFragment page;

    @Before
    public void startPage() throws Exception {
        // Port 0 picks a free port; every URL is built from getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // Only the exact path "/tables" gets TABLES; "/table", "/page" and the photo paths all
            // get TABLE, since those tests only check that the request was made.
            byte[] body = (exchange.getRequestURI().getPath().equals("/tables") ? TABLES : TABLE).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        activity = AppHarness.launch();
        page = new WebViewFragment("http://127.0.0.1:" + server.getAddress().getPort() + "/page", activity);
        activity.getNavigator().addPage(page);
        // The fragment's web view exists only after the fragment is added and the UI has run, so
        // it is read after the wait.
        waitFor(() -> page.getWeb() != null);
        web = page.getWeb();
        // Sets the queue's bridge mode to 0 before any test makes the app send to the page.
        queue().setBridgeMode(0);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void tableFromUrlFiltersBySearchAndReturnsThePickedItem() throws Exception {
        ListFragment list = openTable("\"markmode\":\"YES\"");
        EditText search = find(list.getView(), EditText.class);
        search.setText("bor");
        // The search ignores case: "bor" matches "Boris", and the adapter shrinks to one row.
        waitFor(() -> list.getListAdapter().getCount() == 1);
        ListView listView = list.getListView();
        // With markmode alone, a single tap returns the row at once to callback 7, wrapped under
        // its category key.
        list.getListAdapter().getView(0, null, listView).performClick();
        String js = sentJs();
        assertTrue(js, js.contains("CallBackExecute('7',{\"users\":[{\"ID\":\"2\",\"NAME\":\"Boris\"}]})"));
    }

    @Test
    public void multipleSelectionReturnsAllPicked() throws Exception {
        ListFragment list = openTable("\"markmode\":\"YES\",\"multiple\":\"YES\"");
        ListView listView = list.getListView();
        list.getListAdapter().getView(0, null, listView).performClick();
        list.getListAdapter().getView(2, null, listView).performClick();
        // With multiple set, taps only mark rows; the right button sends all marked rows, here
        // rows 0 and 2 (Anna, Bella).
        list.getButtons().getRight().performClick();
        String js = sentJs();
        assertTrue(js, js.contains("CallBackExecute('7',{\"users\":[{\"ID\":\"1\",\"NAME\":\"Anna\"},{\"ID\":\"3\",\"NAME\":\"Bella\"}]})"));
    }

    @Test
    public void anotherCategoryGetsTheFooterRowAndAnIndexLetterWithoutRowsFindsNone() throws Exception {
        ListFragment list = openTable("/tables", "\"multiple\":\"YES\",\"use_sections\":\"YES\",\"alphabet_index\":\"YES\"", 2);
        ListAdapter adapter = (ListAdapter) list.getListAdapter();
        // The index holds the first letters of all rows in category a, including Zoe, who has no
        // section; that gives "AZ".
        assertEquals("AZ", new String(adapter.getIndexData()));
        // Because Zoe is not shown, 'Z' finds no position and returns -1.
        assertEquals(-1, adapter.getPositionForSection('Z'));
        // The category switch is the radio button tagged with the category key. Category b shows
        // three rows: its two rows plus the footer.
        find(list.getView(), RadioGroup.class).findViewWithTag("b").performClick();
        waitFor(() -> adapter.getCount() == 3);
    }

    @Test
    public void searchRowsOfACategoryWithoutSectionsAndPlainArrowsActOnTheirOwnItem() throws Exception {
        ListFragment list = openTable("/tables", "\"markmode\":\"YES\",\"use_sections\":\"YES\"", 2);
        find(list.getView(), EditText.class).setText("a");
        // The search spans categories: "a" matches Anna, Ann and Bella, so position 1 is Ann from
        // category b.
        waitFor(() -> list.getListAdapter().getCount() == 3);
        View row = list.getListAdapter().getView(0, null, list.getListView());
        // Row 1 is drawn into row 0's view as the convertView, so the tap must act on row 1's item
        // and return Ann, not Anna.
        list.getListAdapter().getView(1, row, list.getListView()).performClick();
        String js = sentJs();
        assertTrue(js, js.contains("CallBackExecute('7',{\"b\":[{\"ID\":\"2\",\"NAME\":\"Ann\"}]})"));

        ListFragment plain = openTable("/tables", "\"cache\":\"NO\"", 3);
        row = plain.getListAdapter().getView(0, null, plain.getListView());
        // Row 1 reuses the view of row 0, whose item carries an accessory URL; tapping row 1's
        // arrow must act on row 1's own item, and the list stays the current page.
        plain.getListAdapter().getView(1, row, plain.getListView()).findViewById(R.id.next_detail).performClick();
        AppHarness.settle(300);
        assertEquals(plain, activity.getNavigator().getCurrentPage());
    }

    @Test
    public void nativeInputSendsTheTypedTextToThePageCallback() throws Exception {
        // exec takes the service, the action, a callback id and the arguments as a JSON array
        // string.
        web.pluginManager.exec("BitrixMobile", "showInput", "cb", "[{\"callback\":\"5\"}]");
        ViewGroup input = (ViewGroup) page.getView().findViewById(R.id.nativeInput);
        waitFor(() -> input.getVisibility() == View.VISIBLE);
        find(input, EditText.class).setText("hello");
        find(input, Button.class).performClick();
        String js = sentJs();
        // The callback id comes from the arguments (5), and the typed text is sent as a JSON
        // string.
        assertTrue(js, js.contains("window.app.CallBackExecute(5,\"hello\");"));
    }

    @Test
    public void photoViewerPagesThroughTheGivenPhotosAndBackClosesIt() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // default_photo names the second photo, so the pager starts at item 1.
        web.pluginManager.exec("BitrixMobile", "openPhotos", "cb", "[{\"photos\":[{\"url\":\"" + base + "/a.png\"},{\"url\":\"" + base
                + "/b.png\"}],\"default_photo\":\"" + base + "/b.png\"}]");
        // The pager is a private field, so it is read by reflection.
        Field field = GalleryController.class.getDeclaredField("imageViewPager");
        field.setAccessible(true);
        // Both images have been requested, so the pager has been built.
        waitFor(() -> requests.contains("/a.png") && requests.contains("/b.png"));
        ViewPager pager = (ViewPager) field.get(activity.mGalleryController);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(activity.mGalleryController.isShowing());
        AppHarness.step("back");
        assertFalse(activity.mGalleryController.isShowing());
    }

    private ListFragment openTable(String flags) throws Exception {
        return openTable("/table", flags, 3);
    }

    private ListFragment openTable(String path, String flags, int count) throws Exception {
        // Callback 7 is fixed, and the flags are spliced raw into the JSON object. They must be
        // comma-separated key/value pairs, without braces.
        String args = "[{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + path + "\",\"callback\":\"7\"," + flags + "}]";
        web.pluginManager.exec("BitrixMobile", "openBXTable", "cb", args);
        // The table loads over HTTP, so the wait lasts until the list is the current page and its
        // adapter holds the expected row count.
        waitFor(() -> activity.getNavigator().getCurrentPage() instanceof ListFragment
                && ((ListFragment) activity.getNavigator().getCurrentPage()).getListAdapter() != null
                && ((ListFragment) activity.getNavigator().getCurrentPage()).getListAdapter().getCount() == count);
        return (ListFragment) activity.getNavigator().getCurrentPage();
    }

    private NativeToJsMessageQueue queue() throws Exception {
        Field bridge = CordovaWebView.class.getDeclaredField("bridge");
        bridge.setAccessible(true);
        // The bridge is a private field of CordovaWebView.
        return ((CordovaBridge) bridge.get(web)).getMessageQueue();
    }

    private String sentJs() throws Exception {
        // Each call drains every queued message into one string, so a second call sees only
        // messages queued since the first.
        return queue().popAndEncode(false);
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first and in child order, checking the view itself first; returns the first match,
        // or null if none.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) {
        // Fails the test after ten seconds instead of returning false.
        assertTrue(AppHarness.settleUntil(condition, 10000));
    }
}
