/*
 * Each test calls one or more of the app's plugin actions through the main page's Cordova plugin
 * manager, the same way the page's script does. It then checks the native effect: a dialog, a
 * view's state, a request in the portal's log, or script sent back to the page. Before each test,
 * logIn starts a local portal, stores the current account, launches and waits until the main page
 * has its web view; stopPortal stops the portal afterwards. Script goes back to the page in two
 * ways. Messages in Cordova's queue are read with sentJs, and script run on the web view is read
 * from its shadow. exec settles after every call, and waitFor polls for results that arrive later.
 */
package com.midavel.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.midavel.android.AppHarness;
import com.midavel.android.R;
import com.midavel.android.accounts.BitrixMobileAccountsFragment;
import com.midavel.android.app.AuthActivity;
import com.midavel.android.fragments.ListFragment;
import com.midavel.android.services.SendPeriodicDataService;
import com.midavel.android.web.WebView;
import com.midavel.android.widgets.SideBar;
import com.midavel.android.web.WebViewFragment;
import com.midavel.portal.PortalServer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.text.SimpleDateFormat;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Page actions of the main page, after the app's start logged in to the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
public class PageActionsTest {
    private PortalServer portal;
    private AuthActivity activity;
    private WebViewFragment page;
    private WebView web;

    @Before
    public void logIn() throws Exception {
        portal = AppHarness.portal(0);
        // The account is stored before the launch, so the app starts logged in to this portal.
        AppHarness.storeCurrentAccount(portal, AppHarness.PASSWORD);
        activity = AppHarness.launch();
        // The main page and its web view are created asynchronously after launch.
        waitFor(() -> activity.getNavigator().getCurrentPage() instanceof WebViewFragment
                && ((WebViewFragment) activity.getNavigator().getCurrentPage()).getWeb() != null);
        page = (WebViewFragment) activity.getNavigator().getCurrentPage();
        web = page.getWeb();
        // Sets the bridge mode on the message queue before any action runs; the queue is reached
        // through reflection in queue().
        queue().setBridgeMode(0);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    @Test
    public void datePickerKeepsToMinMaxAndSendsTheValueInTheAskedFormat() throws Exception {
        exec("showDatePicker", "{\"type\":\"month\",\"format\":\"yyyy-MM\",\"start_date\":\"2024-03\",\"callback\":\"2\"}"); // no dialog for this type
        exec("hideDatePicker", "{}");
        // hideDatePicker with no picker shown is still a known action, so no Invalid action reply
        // is queued.
        assertFalse(sentJs().contains("Invalid action"));
        exec("showDatePicker", "{\"type\":\"datetime\",\"format\":\"dd.MM.yyyy HH:mm\",\"start_date\":\"10.03.2024 08:15\","
                + "\"min_date\":\"01.03.2024 00:00\",\"max_date\":\"31.03.2024 00:00\",\"callback\":\"3\"}");
        // The datetime type opens a date dialog first; its OK opens the time dialog.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // Minimum and maximum are parsed with the request's own format, in the default time zone.
        assertEquals(format.parse("01.03.2024 00:00").getTime(), date.getDatePicker().getMinDate());
        assertEquals(format.parse("31.03.2024 00:00").getTime(), date.getDatePicker().getMaxDate());
        // DatePicker months start at 0, so 2 is March: 2024, 2, 20 means 20.03.2024.
        date.updateDate(2024, 2, 20);
        click(date);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(17, 45);
        click(time);
        // The callback id goes out as a bare number, and 20 March with 17:45 is formatted with
        // dd.MM.yyyy HH:mm.
        assertTrue(sentJs().contains("window.app.CallBackExecute(3,'20.03.2024 17:45');"));

        // a date alone comes at midnight; hideDatePicker takes the dialog away
        exec("showDatePicker", "{\"type\":\"date\",\"format\":\"yyyy-MM-dd HH:mm\",\"start_date\":\"2024-03-10 08:15\",\"callback\":\"4\"}");
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        exec("hideDatePicker", "{}");
        assertFalse(date.isShowing());
        // Month 4 is May. With no time dialog for the date type, the value gets 00:00. OK still
        // reports even though hideDatePicker dismissed the dialog.
        date.updateDate(2024, 4, 2);
        click(date);
        assertTrue(sentJs().contains("window.app.CallBackExecute(4,'2024-05-02 00:00');"));
    }

    @Test
    public void pullDownCallsThePageBackOrReloadsIt() throws Exception {
        SwipeRefreshLayout pull = page.getPull();
        // A callback id makes pulling call the page back instead of reloading it.
        exec("pullDown", "{\"enable\":\"YES\",\"pulltext\":\"Pull\",\"downtext\":\"Release\",\"loadtext\":\"Loading\",\"callback\":\"8\"}");
        assertTrue(pull.isEnabled());
        // Calls the support library's private refresh listener directly, in place of a pull
        // gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        // The callback id stays a quoted string here, because this answer is run on the web view,
        // not queued. String.valueOf covers the null before any script has run.
        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("window.app.CallBackExecute(\"8\",{});"));
        // The spinner keeps running until the page sends pullDownLoadingStop.
        assertTrue(pull.isRefreshing());
        exec("pullDownLoadingStop", "{}");
        waitFor(() -> !pull.isRefreshing());
        exec("pullDownLoadingStart", "{}");
        waitFor(pull::isRefreshing);

        // The RELOAD action replaces the callback: a pull reloads the current page.
        exec("pullDown", "{\"enable\":\"YES\",\"pulltext\":\"Pull\",\"downtext\":\"Release\",\"loadtext\":\"Loading\",\"action\":\"RELOAD\"}");
        String url = web.getUrl();
        // Resets the shadow's last loaded URL, so the wait below can only pass on a fresh load of
        // the same address.
        ReflectionHelpers.setField(shadowOf(web), "lastUrl", "about:blank");
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        waitFor(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
        // enable NO switches pulling off.
        exec("pullDown", "{\"enable\":\"NO\",\"pulltext\":\"\",\"downtext\":\"\",\"loadtext\":\"\"}");
        assertFalse(pull.isEnabled());
    }

    @Test
    public void userListFromARelativeUrlShowsThePortalsUsersAndRemoveTableCacheLoadsItAgain() throws Exception {
        // The relative address is resolved against the portal.
        exec("openUserList", "{\"url\":\"/m/table.php?type=users\",\"table_id\":\"people\",\"callback\":\"2\"}");
        waitFor(() -> activity.getNavigator().getCurrentPage() instanceof ListFragment
                && ((ListFragment) activity.getNavigator().getCurrentPage()).getListAdapter() != null
                && ((ListFragment) activity.getNavigator().getCurrentPage()).getListAdapter().getCount() > 0);
        AppHarness.settle(500);
        // Each user appears under a letter heading, followed by a summary row counting three
        // users.
        assertTrue(AppHarness.screen().containsAll(Arrays.asList("C", "title: captcha", "O", "title: otp", "U", "title: user", "empty_row: 3 users")));
        ViewGroup frame = (ViewGroup) ((ListFragment) activity.getNavigator().getCurrentPage()).getListView().getParent();
        // The list view's parent frame holds a SideBar as its third child.
        assertTrue(frame.getChildAt(2) instanceof SideBar);
        // Counts table requests made so far. After removeTableCache, the list must ask the portal
        // again rather than use its cache.
        long loads = portal.log().stream().filter(line -> line.contains("/m/table.php")).count();
        exec("removeTableCache", "{\"table_id\":\"people\"}");
        waitFor(() -> portal.log().stream().filter(line -> line.contains("/m/table.php")).count() > loads);
    }

    @Test
    public void keyboardCaptureSendsShowAndHideEvents() throws Exception {
        exec("enableCaptureKeyboard", "{}");
        View root = activity.findViewById(R.id.rootContainer);
        int height = root.getHeight();
        // Shrinking the root view to a quarter of its height, for example from 800 to 200, is what
        // this test uses to make the app see the keyboard as shown.
        root.layout(0, 0, root.getWidth(), height / 4);
        // Layout listeners run only when a global layout is dispatched, and the web view's tree
        // observer sends that dispatch here.
        web.getViewTreeObserver().dispatchOnGlobalLayout();
        AppHarness.settle(300);
        // the drawer pages get the events as script, the navigator's pages through the event bus
        WebView left = activity.drawerController.getLeft().getWeb();
        assertEquals("javascript:BX.onCustomEvent('onKeyboardWillShow', []);BX.onCustomEvent('onKeyboardDidShow', []);",
                shadowOf(left).getLastLoadedUrl());
        assertEquals("javascript:try{BX.onCustomEvent(\"onKeyboardDidShow\", []);}catch(e){console.log(e)}",
                shadowOf(web).getLastEvaluatedJavascript());
        // Restoring the full height makes the app report the keyboard as hidden.
        root.layout(0, 0, root.getWidth(), height);
        web.getViewTreeObserver().dispatchOnGlobalLayout();
        AppHarness.settle(300);
        assertEquals("javascript:BX.onCustomEvent('onKeyboardWillHide', []);BX.onCustomEvent('onKeyboardDidHide', []);",
                shadowOf(left).getLastLoadedUrl());
        assertEquals("javascript:try{BX.onCustomEvent(\"onKeyboardDidHide\", []);}catch(e){console.log(e)}",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void barcodeScannerResultComesBackToThePage() throws Exception {
        exec("openBarCodeScanner", "{\"callback\":\"6\"}");
        // Before AppHarness.step("scanner"), the action shows an alert dialog and starts no
        // activity for a result.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        AppHarness.step("scanner");
        exec("openBarCodeScanner", "{\"callback\":\"6\"}");
        AppHarness.step("scan:ab\"c");
        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript())
                .contains("window.app.CallBackExecute(\"6\",{format: \"QR_CODE\", text: \"ab\\\"c\", canceled: '0'});"));
        exec("openBarCodeScanner", "{\"callback\":\"6\"}");
        AppHarness.step("scan:cancel");
        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript())
                .contains("window.app.CallBackExecute(\"6\",{format: \"\", text: \"\", canceled: '1'});"));
    }

    @Test
    public void selectPickerSendsTheChosenValuesAndHides() throws Exception {
        exec("showSelectPicker", "{\"values\":[\"red\",\"green\",\"blue\"],\"default_value\":\"green\",\"callback\":\"11\"}");
        // In a single-choice picker, a tap on item 2 sends that value, blue, at once.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> "javascript:window.app.CallBackExecute(\"11\",{\"values\":[\"blue\"]});".equals(shadowOf(web).getLastEvaluatedJavascript()));
        // With multiselect on and red preselected, tapping blue and pressing OK sends both, in
        // list order.
        exec("showSelectPicker", "{\"values\":[\"red\",\"green\",\"blue\"],\"default_value\":[\"red\"],\"multiselect\":\"yes\",\"callback\":\"12\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(2);
        click(dialog);
        waitFor(() -> "javascript:window.app.CallBackExecute(\"12\",{\"values\":[\"red\",\"blue\"]});".equals(shadowOf(web).getLastEvaluatedJavascript()));
        exec("showSelectPicker", "{\"values\":[\"red\"],\"callback\":\"13\"}");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // hideSelectPicker dismisses the picker that is showing without any choice being made.
        exec("hideSelectPicker", "{}");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inputPanelTakesItsSettingsShowsLoadingClearsAndHides() throws Exception {
        // Shows the input panel with callback 5 and a placeholder.
        exec("textPanelAction", "{\"action\":\"show\",\"params\":{\"callback\":\"5\",\"placeholder\":\"Reply\"}}");
        ViewGroup panel = (ViewGroup) page.getView().findViewById(R.id.nativeInput);
        EditText text = (EditText) panel.getChildAt(0);
        // The panel holds the text field first, then a group with the send button and the progress
        // view.
        View send = ((ViewGroup) panel.getChildAt(1)).getChildAt(0), progress = ((ViewGroup) panel.getChildAt(1)).getChildAt(1);
        assertTrue(panel.isShown());
        exec("textPanelAction", "{\"action\":\"setParams\",\"params\":{\"placeholder\":\"Answer\"}}");
        assertEquals("Answer", text.getHint().toString());
        exec("textPanelAction", "{\"action\":\"focus\"}");
        assertTrue(text.hasFocus());
        text.setText("draft");
        send.performClick();
        // Sending queues callback 5 with the text as a JSON string.
        assertTrue(sentJs().contains("window.app.CallBackExecute(5,\"draft\");"));
        // Loading YES disables send and shows progress; NO below reverses both.
        exec("showInputLoading", "{\"status\":\"YES\"}");
        assertTrue(!send.isEnabled() && progress.isShown());
        exec("showInputLoading", "{\"status\":\"NO\"}");
        assertTrue(send.isEnabled() && !progress.isShown());
        // clearInput and textPanelAction clear both empty the field.
        exec("clearInput", "{}");
        assertEquals("", text.getText().toString());
        text.setText("again");
        exec("textPanelAction", "{\"action\":\"clear\"}");
        assertEquals("", text.getText().toString());
        exec("hideInput", "{}");
        assertFalse(panel.isShown());
        // Show with no params, then hide: the panel ends up hidden.
        exec("textPanelAction", "{\"action\":\"show\"}");
        exec("textPanelAction", "{\"action\":\"hide\"}");
        assertFalse(panel.isShown());
    }

    @Test
    public void sessionActionsCheckOutAnswerThePageAndShowTheAccountList() throws Exception {
        String noServer = "\"check_url\":\"/mobile/checkout.php\",\"authData\":{\"server\":\"\",\"username\":\"user\"}";
        exec("BasicAuth", "{\"success\":\"19\",\"failture\":\"20\"," + noServer + "}"); // no address: this login cannot start
        // The %s placeholders in check_url are filled by the app; the log below shows lang=en and
        // api=12.
        String login = "\"check_url\":\"/mobile/checkout.php?lang=%s&api=%s\",\"authData\":{\"server\":\"" + portal.url() + "\",\"password\":\"secret\",\"username\":";
        exec("BasicAuth", "{\"success\":\"21\",\"failture\":\"22\"," + login + "\"user\"}}");
        String js = sentJs();
        // The success callback, 21, gets status success and the portal's app map, starting with
        // its main page.
        assertTrue(js, js.contains("window.app.CallBackExecute(21,{\"status\":\"success\",\"appmap\":{\"main\":\"/m/index.php\""));
        assertTrue(portal.log().contains("GET /mobile/checkout.php?lang=en&api=12 -> 200"));
        exec("BasicAuth", "{\"success\":\"23\",\"failture\":\"24\"," + login + "\"nobody\"}}");
        // The portal does not know the user nobody, so failure callback 24 gets status failed.
        assertTrue(sentJs().contains("window.app.CallBackExecute(24,{\"status\":\"failed\"});"));

        exec("isFirstAuth", "{\"callback\":\"31\"}");
        exec("getInfo", "{}");
        js = sentJs();
        // isFirstAuth answers with isFirstLoad(); getInfo sends the app language and a Localize()
        // call.
        assertTrue(js, js.contains("window.app.CallBackExecute(31," + activity.isFirstLoad() + ");") && js.contains("appLang = 'en';")
                && js.contains("Localize();"));
        exec("logOut", "{}");
        assertTrue(AppHarness.screen().containsAll(Arrays.asList("login: user", "server: " + portal.url().substring(7))));
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void asyncRequestAndThePeriodicSenderReachThePortal() throws Exception {
        // A relative address goes to the portal. Its log lines read "METHOD path -> status".
        exec("asyncRequest", "{\"url\":\"/m/index.php?ping=1\"}");
        waitFor(() -> portal.log().contains("GET /m/index.php?ping=1 -> 200"));
        // The period of 60,000 ms becomes the interval of a repeating alarm.
        exec("startSendService", "{\"period\":60000,\"url\":\"/m/gps.php\",\"data\":{\"a\":\"1\",\"b\":\"2\"}}");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(60000, alarm.getIntervalMs());
        // Clears earlier started services, so the next one read is the service this alarm starts.
        shadowOf(activity.getApplication()).clearStartedServices();
        alarms.fireAlarm(alarm);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // The data object arrives as form-encoded text, with pairs joined by &.
        assertEquals("a=1&b=2", started.getStringExtra("data"));
        // Runs the service's handler directly. The 404 only shows that the POST reached the
        // portal.
        Robolectric.buildIntentService(SendPeriodicDataService.class, started).create().handleIntent();
        assertTrue(portal.log().contains("POST /m/gps.php -> 404"));
        exec("stopSendService", "{}");
        // Stopping cancels the alarm, so none stays scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void anActionSheetAnswersItsCreationAndItsButtonsCallThePage() throws Exception {
        exec("createActionSheet", "{\"id\":\"photo\",\"title\":\"Attach\",\"buttons\":[{\"id\":\"cam\",\"title\":\"Camera\",\"callback\":31}],\"onCreate\":30}");
        String js = sentJs();
        // The onCreate callback, 30, gets the sheet's description, which includes its id.
        assertTrue(js, js.contains("window.app.CallBackExecute('30',{") && js.contains("\"id\":\"photo\"}"));
        exec("showActionSheet", "{\"id\":\"photo\"}");
        AppHarness.step("click:Camera");
        // Tapping Camera calls back 31 with the button's index 0 and its id.
        assertTrue(sentJs().contains("window.app.CallBackExecute('31',{\"index\":0,\"id\":\"cam\"});"));
    }

    @Test
    public void developerActionsOfTheStartPage() throws Exception {
        WebView left = activity.drawerController.getLeft().getWeb();
        // The expected answer is a script object literal built from the last successful URL in
        // preferences.
        String lastUrl = "{ url: '" + activity.mPref.getLastSuccessUrl() + "'}";
        assertTrue(lastUrl.contains(portal.url()));
        exec("getLastUrl", "{\"callback\":\"32\"}"); // from the main page, a navigator's page
        waitFor(() -> ("javascript:window.app.CallBackExecute(\"32\"," + lastUrl + ");").equals(shadowOf(web).getLastEvaluatedJavascript()));
        // getUrlToEdit is called from the left drawer page, so its answer goes to that web view.
        left.pluginManager.exec("BitrixMobile", "getUrlToEdit", "cb", "[{\"callback\":\"33\"}]");
        waitFor(() -> ("javascript:window.app.CallBackExecute(\"33\",{ url: '" + BitrixMobileAccountsFragment.selectedAccount + "'});")
                .equals(shadowOf(left).getLastEvaluatedJavascript()));

        // The splash view is a private field of the splash controller, read by reflection.
        View splash = ReflectionHelpers.getField(activity.mSplashController, "splash");
        exec("showSplashScreen", "{}");
        assertTrue(splash.isShown());
        exec("hideSplashScreen", "{}");
        assertFalse(splash.isShown());
        web.pluginManager.exec("BitrixMobile", "test", "cb", "[]");
        // The test action logs hello under the tag Native; the first log for that tag is checked.
        assertEquals("hello", ShadowLog.getLogsForTag("Native").get(0).msg);

        web.loadUrl("file:///android_asset/www/unreach.html");
        // After the web view has moved to another page, loadLastFailedPage loads the portal's main
        // page again.
        exec("loadLastFailedPage", "{}");
        assertEquals(portal.url() + "/m/index.php", shadowOf(web).getLastLoadedUrl());
        exec("openRegister", "{\"url\":\"/m/register.php\",\"title\":\"Sign up\"}");
        WebViewFragment register = (WebViewFragment) activity.getNavigator().getCurrentPage();
        // openRegister pushes a web page marked isregister, with its address resolved against the
        // portal.
        assertTrue(register.getArguments().getBoolean("isregister"));
        assertTrue(AppHarness.screen().contains("web view " + portal.url() + "/m/register.php"));
        exec("fireStartAppWithData", "{\"status\":\"success\",\"appmap\":{\"main\":\"/m/index.php?again\",\"left\":\"/m/menu.php\"}}");
        // The new app map's main address replaces the page on screen.
        assertTrue(AppHarness.screen().contains("web view " + portal.url() + "/m/index.php?again"));
    }

    private void exec(String action, String json) {
        // Cordova arguments are a JSON array of one object, and "cb" is the callback id. After
        // every call, exec settles with AppHarness.settle(300).
        web.pluginManager.exec("BitrixMobile", action, "cb", "[" + json + "]");
        AppHarness.settle(300);
    }

    private static void click(AlertDialog dialog) {
        // Presses the dialog's positive button, then settles so its handler's effects are in
        // place.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle(300);
    }

    private NativeToJsMessageQueue queue() throws Exception {
        // The bridge is a private field of CordovaWebView, so it is reached by reflection to get
        // its message queue.
        Field bridge = CordovaWebView.class.getDeclaredField("bridge");
        bridge.setAccessible(true);
        return ((CordovaBridge) bridge.get(web)).getMessageQueue();
    }

    private String sentJs() throws Exception {
        // popAndEncode takes the pending messages off the queue, so each call sees only what was
        // queued since the last one. String.valueOf turns an empty result, null, into "null".
        return String.valueOf(queue().popAndEncode(false));
    }

    private static void waitFor(BooleanSupplier condition) {
        // settleUntil is given a 10,000 limit; the assertion fails if the condition never holds
        // within it.
        assertTrue(AppHarness.settleUntil(condition, 10000));
    }
}
