/*
 * Drives the main screen after an automatic login. Each test starts from a stored current account
 * and waits until the navigator holds one web page and the left drawer has its web view. It then
 * sends page actions through the plugin manager the way a page does, and reads back navigation,
 * drawer locks, toolbar state and the JavaScript callbacks the app evaluates. The portal's request
 * log shows what was fetched. Drawer state is polled while the window is drawn, since a drawer
 * only slides while it is drawn.
 */
package com.midavel.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.midavel.android.AppHarness;
import com.midavel.android.R;
import com.midavel.android.controllers.DrawerLayoutController;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.portal.PortalServer;

import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen after a login against the stand-in portal, and the page actions that drive it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Created in logIn and stopped in stopPortal, once for each test.
     */
    private PortalServer portal;
    private AuthActivity activity;
    private Navigator navigator;
    private DrawerLayoutController drawers;

    /** The app started with a stored current account (as a login leaves it): it logs in with GET checkout. */
    @Before
    public void logIn() throws Exception {
        portal = AppHarness.portal(0);
        // Must come before launch, because the account has to be stored when the activity starts.
        AppHarness.storeCurrentAccount(portal, AppHarness.PASSWORD);
        activity = AppHarness.launch();
        navigator = activity.getNavigator();
        drawers = activity.drawerController;
        // The wait covers both the main page's web view and the left drawer's, since the tests act
        // on either. If it never settles within 20 s, the assertion fails the test.
        assertTrue(AppHarness.settleUntil(() -> navigator.getPageCount() == 1 && web(navigator.getCurrentPage()) != null
                && drawers.getLeft() != null && drawers.getLeft().getWeb() != null, 20000));
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    private static WebView web(Fragment page) {
        // Gives null for any other fragment and for a null current page, so the setup wait can
        // poll before the first page exists.
        return page instanceof WebViewFragment ? ((WebViewFragment) page).getWeb() : null;
    }

    private static String url(Fragment page) {
        // Casts without checking, so it is only called on pages known to be web fragments; any
        // other fragment throws ClassCastException.
        return ((WebViewFragment) page).getUrl();
    }

    /** A page's call as Cordova's bridge makes it, then the looper settled. */
    private static void exec(Fragment page, String action, String args) {
        // The callback id is always "cb". The replies checked below come through the callback
        // names given inside args, such as "p" or "t". The 300 ms settle lets posted UI work
        // finish before the next assertion.
        web(page).pluginManager.exec("BitrixMobile", action, "cb", args);
        AppHarness.settle(300);
    }

    private static String lastScript(Fragment page) {
        // Only the latest script is kept, so each check must follow the action that produced it,
        // with no other evaluation in between.
        return shadowOf(web(page)).getLastEvaluatedJavascript();
    }

    /** Settles until done; the window is drawn meanwhile, as a drawer slides only while it is drawn. */
    private void settled(BooleanSupplier done) {
        // A 1×1 bitmap is enough, because the drawing only has to happen, not be seen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Each poll draws the whole decor view before reading the condition, for up to 3 s.
        assertTrue(AppHarness.settleUntil(() -> {
            activity.getWindow().getDecorView().draw(canvas);
            return done.getAsBoolean();
        }, 3000));
    }

    private int lock(int drawer) {
        // Takes a drawer's view id, such as R.id.left_drawer, and returns the DrawerLayout lock
        // mode set on that view.
        return activity.getDrawerLayout().getDrawerLockMode(activity.findViewById(drawer));
    }

    private List<String> requests(String path) {
        // The trailing space ends the path. For example, "GET /m/theme.json " matches "GET
        // /m/theme.json -> 200" but not a request for "/m/theme.json?v=2".
        return portal.log().stream().filter(line -> line.startsWith("GET " + path + " ")).collect(Collectors.toList());
    }

    @Test
    public void siteMapFillsTheDrawersAndTheMainPageAndTheMenuButtonOpensTheLeftDrawer() throws Exception {
        assertEquals(portal.url() + "/m/index.php", url(navigator.getCurrentPage()));
        assertEquals(portal.url() + "/m/index.php", shadowOf(web(navigator.getCurrentPage())).getLastLoadedUrl());
        assertEquals(portal.url() + "/m/menu.php", drawers.getLeft().getUrl());
        assertEquals(portal.url() + "/m/right.php", drawers.getRight().getUrl());
        // A site map whose right entry is false gives no right drawer page, so getRight returns
        // null.
        assertNull(new SiteMap(new URL(portal.url()), new JSONObject("{\"appmap\":{\"main\":\"/m/index.php\",\"right\":false}}")).getRight());
        // the settings' slider section lets both drawers open
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, lock(R.id.left_drawer));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, lock(R.id.right_drawer));

        // The left action bar button opens the drawer by animation, so the check polls while
        // drawing.
        activity.mActionBarController.getLeftButton().performClick();
        settled(drawers::isOpenLeft);
    }

    @Test
    public void themeOfTheSiteMapHashIsFetchedOnceAndApplied() {
        // Login fetched the theme and the menu icon once each.
        assertEquals(1, requests("/m/theme.json").size());
        assertEquals(1, requests("/upload/icon/menu.png").size());
        // The toolbar colour comes from the fetched theme. The title colour is checked only after
        // a page sets its title.
        assertEquals(0xFF2067B0, ((ColorDrawable) activity.getToolbar().getBackground()).getColor());
        exec(navigator.getCurrentPage(), "setPageTitle", "[{\"title\":\"Inbox\"}]");
        assertEquals(0xFFFFF0B0, ((TextView) activity.findViewById(R.id.pageTitle)).getCurrentTextColor());

        String hash = activity.mPref.getLastServerHash();
        // Asking again with the stored hash fetches nothing, so the count stays 1.
        activity.resolveGetSettings(hash, "/m/theme.json");
        AppHarness.settle(1000);
        assertEquals(1, requests("/m/theme.json").size());
        // Any other hash, here the stored one with "0" appended, triggers a new fetch, taking the
        // count to 2.
        activity.resolveGetSettings(hash + "0", "/m/theme.json");
        AppHarness.settle(1000);
        assertEquals(2, requests("/m/theme.json").size());
    }

    @Test
    public void pageActionsPushPopAndReplacePagesAndBackGoesToTheFirstPage() {
        Fragment main = navigator.getCurrentPage();
        // The relative url resolves against the portal, and the data object becomes the new page's
        // parameters, returned later by getPageParams.
        exec(main, "openNewPage", "[{\"url\":\"/m/right.php\",\"data\":{\"id\":7}}]");
        Fragment second = navigator.getCurrentPage();
        assertEquals(portal.url() + "/m/right.php", url(second));
        assertEquals(2, navigator.getPageCount());
        // The new page's web view appears later; exec would fail on a null web view without this
        // wait.
        AppHarness.settleUntil(() -> web(second) != null, 3000);
        exec(second, "getPageParams", "[{\"callback\":\"p\"}]");
        assertEquals("javascript:window.app.CallBackExecute(\"p\",{\"id\":7});", lastScript(second));
        // data arrives as a JSON string and is parsed, so the callback receives the object
        // {"id":8} rather than a quoted string.
        exec(second, "changeCurPageParams", "[{\"callback\":\"c\",\"data\":\"{\\\"id\\\":8}\"}]");
        assertEquals("javascript:window.app.CallBackExecute(\"c\",{\"id\":8});", lastScript(second));
        // The main page lies under the second one, so it reports notvisible.
        exec(main, "checkOpenStatus", "[{\"callback\":\"s\"}]");
        assertEquals("javascript:window.app.CallBackExecute(\"s\",{\"status\":\"notvisible\"});", lastScript(main));

        // other hosts and openUrl go to the browser
        exec(second, "openNewPage", "[{\"url\":\"http://portal.example/x\"}]");
        assertEquals(Uri.parse("http://portal.example/x"), shadowOf(activity).getNextStartedActivity().getData());
        exec(second, "openUrl", "[\"http://portal.example/y\"]");
        assertEquals(Uri.parse("http://portal.example/y"), shadowOf(activity).getNextStartedActivity().getData());
        // Neither browser hand-off changed the page stack.
        assertSame(second, navigator.getCurrentPage());

        exec(second, "showModalDialog", "[{\"url\":\"/m/menu.php\"}]");
        // The modal dialog is pushed as a third page on top of the second.
        assertEquals(3, navigator.getPageCount());
        assertTrue(((WebViewFragment) navigator.getCurrentPage()).isModal());
        exec(navigator.getCurrentPage(), "closeModalDialog", "[]");
        assertSame(second, navigator.getCurrentPage());
        assertEquals(2, navigator.getPageCount());

        // reload with a url loads it into the same web view instead of pushing a page.
        exec(second, "reload", "[{\"url\":\"/m/menu.php\"}]");
        assertEquals(portal.url() + "/m/menu.php", shadowOf(web(second)).getLastLoadedUrl());
        // a link of the portal opens a page; one to another host goes to the browser
        shadowOf(web(second)).getWebViewClient().shouldOverrideUrlLoading(web(second), portal.url() + "/m/index.php");
        AppHarness.settle(300);
        // The portal link pushed a page again, bringing the count back to 3.
        assertEquals(3, navigator.getPageCount());
        shadowOf(web(second)).getWebViewClient().shouldOverrideUrlLoading(web(second), "http://portal.example/z");
        assertEquals(Uri.parse("http://portal.example/z"), shadowOf(activity).getNextStartedActivity().getData());

        // Back closes an open drawer first, then pops the pages; on the first page the app goes behind
        exec(main, "openMenu", "[]");
        settled(drawers::isOpenLeft);
        AppHarness.step("back");
        settled(() -> !drawers.isOpenLeft());
        // That Back only closed the drawer; the page count is unchanged.
        assertEquals(3, navigator.getPageCount());
        // The drawer is closed now, so this Back pops the third page.
        AppHarness.step("back");
        assertSame(second, navigator.getCurrentPage());
        exec(second, "openRight", "[]");
        settled(drawers::isOpenRight);
        // openContent closes the open right drawer.
        exec(second, "openContent", "[]");
        settled(() -> !drawers.isOpenRight());
        AppHarness.step("back");
        assertSame(main, navigator.getCurrentPage());
        // Back on the second page popped to the first, and the app is still in front.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        AppHarness.step("back");
        // Back on the first page, with no drawer open, moves the task behind instead of popping.
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        exec(main, "loadPage", "[{\"url\":\"/m/right.php\"}]");
        // loadPage replaces the whole stack, so one page is left, showing the new address.
        assertEquals(1, navigator.getPageCount());
        assertEquals(portal.url() + "/m/right.php", url(navigator.getCurrentPage()));
        exec(navigator.getCurrentPage(), "loadPage", "[\"/m/curl.php\"]"); // a plain address with "url" in it
        assertEquals(portal.url() + "/m/curl.php", url(navigator.getCurrentPage()));
    }

    @Test
    public void pageSetsTitleButtonsBarsAndDrawerLocks() {
        Fragment main = navigator.getCurrentPage();
        exec(main, "setPageTitle", "[{\"title\":\"Inbox\"}]");
        assertEquals("Inbox", ((TextView) activity.findViewById(R.id.pageTitle)).getText().toString());
        // setParams replaces the title text and registers callback "t", which a click on the title
        // layout calls with an empty object.
        exec(main, "titleAction", "[{\"action\":\"setParams\",\"params\":{\"text\":\"Team\",\"detailText\":\"5 people\",\"callback\":\"t\"}}]");
        assertEquals("Team", ((TextView) activity.findViewById(R.id.pageTitle)).getText().toString());
        activity.findViewById(R.id.titleLayout).performClick();
        AppHarness.settle(300);
        assertEquals("javascript:window.app.CallBackExecute(\"t\",{});", lastScript(main));

        exec(main, "addButtons", "[{\"add\":{\"position\":\"right\",\"name\":\"Add\",\"callback\":\"b\"}}]");
        activity.mActionBarController.getRightButton().performClick();
        AppHarness.settle(300);
        assertEquals("javascript:window.app.CallBackExecute(\"b\",{});", lastScript(main));
        // With no arguments, removeButtons clears the right button that addButtons placed.
        exec(main, "removeButtons", "[]");
        assertNull(activity.mActionBarController.getRightButton());

        // The flag is the string "NO" or "YES", which hides or shows the action bar.
        exec(main, "visibleNavigationBar", "[\"NO\"]");
        assertFalse(activity.getSupportActionBar().isShowing());
        exec(main, "visibleNavigationBar", "[\"YES\"]");
        assertTrue(activity.getSupportActionBar().isShowing());
        exec(main, "visibleToolBar", "[\"YES\"]");
        // The options panel lives in the page fragment's own view, so it is looked up there, not
        // in the activity.
        assertEquals(View.VISIBLE, main.getView().findViewById(R.id.optionsPanel).getVisibility());

        exec(main, "openLeft", "[]");
        settled(drawers::isOpenLeft);
        exec(main, "openContent", "[]");
        settled(() -> !drawers.isOpenLeft());
        exec(main, "enableLeft", "[\"NO\"]");
        exec(main, "enableRight", "[\"NO\"]");
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, lock(R.id.left_drawer));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, lock(R.id.right_drawer));
        // With both drawers locked closed, openRight leaves the right drawer shut even after
        // exec's settle.
        exec(main, "openRight", "[]");
        assertFalse(drawers.isOpenRight());
        // enableSliderMenu unlocks the left drawer; the right one opens only after enableRight
        // "YES" unlocks it too.
        exec(main, "enableSliderMenu", "[\"YES\"]");
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, lock(R.id.left_drawer));
        exec(main, "enableRight", "[\"YES\"]");
        exec(main, "openRight", "[]");
        settled(drawers::isOpenRight);
    }
}
