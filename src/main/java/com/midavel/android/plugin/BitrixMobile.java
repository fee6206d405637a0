/*
 * Bridges calls from JavaScript in Cordova web pages to native Android features: navigation
 * between pages, drawers, action bar titles and buttons, pickers, panels, tables, events,
 * scanning, a periodic sender service and login. Cordova calls execute with an action name and a
 * JSONArray of arguments. execute finds the public method with that name, or else one whose JsAPI
 * annotation lists it as an alias, and invokes it reflectively. Arguments arrive either as the raw
 * JSONArray or, when the annotation asks for it, deserialized into the handler's declared
 * parameter types. Handlers share the static AppActivity.instance and this plugin's webView, and
 * most post UI changes with runOnUiThread.
 */
package com.midavel.android.plugin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.JsonUtils;
import com.midavel.android.Native;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.AndroidAccounts;
import com.midavel.android.accounts.Bitrix24AccountsFragment;
import com.midavel.android.accounts.BitrixMobileAccountsFragment;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.action_sheet.ActionSheet;
import com.midavel.android.action_sheet.ActionSheetManager;
import com.midavel.android.adapters.ListAdapter;
import com.midavel.android.adapters.ListMultipleAdapter;
import com.midavel.android.auth.Authorization;
import com.midavel.android.barcodescanner.BarCodeScanner;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.Buttons;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.classes.DataDownloader;
import com.midavel.android.controllers.ActionBarController;
import com.midavel.android.controllers.GalleryController;
import com.midavel.android.controllers.PassVarConroller;
import com.midavel.android.fragments.ButtonPopupFragment;
import com.midavel.android.fragments.Fragments;
import com.midavel.android.fragments.ListFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.functional.Fn;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.lists.TableSettings;
import com.midavel.android.log.Logger;
import com.midavel.android.net.NetUtils;
import com.midavel.android.posting_form.PostingForm;
import com.midavel.android.services.SendPeriodicDataService;
import com.midavel.android.sliding_panel.SlidingPanel;
import com.midavel.android.web.WebUtils;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.widgets.ContextMenu;
import com.midavel.android.widgets.DatePicker;
import com.midavel.android.widgets.DownloadFileDialog;
import com.google.common.eventbus.EventBus;
import com.google.inject.Singleton;

import flexjson.JSON;
import flexjson.JSONDeserializer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class BitrixMobile extends CordovaPlugin {
    /**
     * Passed as the second format argument into the server's check_url template in BasicAuth, so a
     * template like "x?l=%s&v=%s" becomes "x?l=en&v=12" for language "en".
     */
    public static final String API_VERSION = "12";

    /**
     * Reassigned at the start of every execute call, so it refers to the plugin object that
     * handled the most recent JavaScript call and stays null until the first one.
     */
    public static BitrixMobile instance;
    /**
     * Callback name and WebView of the latest scanner request. openBarCodeScanner clears both
     * first and sets them only when a callback is given, so values from an earlier scan never
     * survive a request made without one.
     */
    public static String barCodeCallback = "";
    public static WebView barcodeWebview = null;

    /**
     * logger gets every incoming action, while failLogger gets only failed or rejected calls and
     * unimplemented actions.
     */
    private final Logger logger = new Logger(getClass().getSimpleName());
    private final Logger failLogger = new Logger("BitrixFC");

    /**
     * Only controls whether a JSONException caught in execute is also shown to the page as a
     * JavaScript alert.
     */
    private boolean DEBUG = false;

    /**
     * The factory takes AppActivity.instance as it is when this plugin object is constructed, not
     * when a button is later built.
     */
    private final CustomButtonFactory buttonFactory = new CustomButtonFactory(AppActivity.instance);

    /**
     * Posted to JS_EVENTBUS by onCustomEvent with the event name and the raw JSON text of its
     * parameters. The one-argument constructor leaves parameters null, while onCustomEvent always
     * supplies text, "{}" when the page gave none.
     */
    public static class JsCustomEvent {
        public final String name;
        public final String parameters;

        public JsCustomEvent(String name) {
            this.name = name;
            this.parameters = null;
        }

        public JsCustomEvent(String name, String parameters) {
            this.name = name;
            this.parameters = parameters;
        }
    }

    public static class ActionSheetConfig {
        public static class Button {
            public String id;
            public String title;

            @JSON(name = "callback")
            public int callbackId;
        }

        public String id;
        public String title;

        public Button[] buttons;

        @JSON(name = "onCreate")
        public int onCreateCallbackId;
    }

    /**
     * Sent back to the page after an action sheet is created and received again by
     * showActionSheet; only the id is used to find the sheet.
     */
    public static class ActionSheetDescriptor {
        public String id;

        /**
         * The no-argument constructor lets the deserializer create this object before filling its
         * id from JSON.
         */
        public ActionSheetDescriptor() {
        }

        public ActionSheetDescriptor(String id) {
            this.id = id;
        }
    }

    /**
     * The one parameter list accepted for handlers whose JsAPI annotation does not set
     * parseJsonArguments: a single JSONArray.
     */
    private final static Class[] actionParameterTypes = { JSONArray.class };
    /**
     * A single worker thread, so requests from asyncRequest run one at a time in submission order
     * and never block the caller. It is static and therefore shared by all plugin objects.
     */
    private final static ExecutorService ASYNC_REQUEST_EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
    /**
     * Static bus shared by all plugin objects; native code registers on it through getJsEventbus
     * to receive JsCustomEvent posts from onCustomEvent.
     */
    private final static EventBus JS_EVENTBUS = new EventBus();

    /**
     * Resolves the action to a handler method by reflection and invokes it. The result is true
     * only when a JsAPI-annotated handler ran without throwing; unknown, ambiguous, unannotated or
     * failing calls all return false after being logged to failLogger. Handler work that is posted
     * to the UI thread or to the executor finishes after this returns, so true does not mean that
     * work succeeded.
     */
    @Override
    public boolean execute(String action, JSONArray jsonArgs, CallbackContext callbackContext) throws JSONException {
        // Set before anything can fail, so native code reading instance sees the plugin whose
        // webView made this call even when the call is rejected.
        BitrixMobile.instance = this;
        // BasicAuth arguments may carry credentials
        logger.log("%s: %s", action, "BasicAuth".equals(action) ? "[hidden]" : jsonArgs.toString());

        boolean isFound = false;

        try {
            // getMethods returns every public method including inherited ones, so names like
            // execute or toString also match here; they carry no JsAPI annotation and are rejected
            // below.
            Method actionMethods[] = Fn.filter(this.getClass().getMethods(), new Fn.Unary<Boolean, Method>() {
                @Override
                public Boolean apply(Method method) {
                    return method.getName().equals(action);
                }
            });
            // Aliases are searched only when no method has the exact name. For example "openMenu"
            // reaches the method openMenu itself, not openLeft or openRight, even though both list
            // it as an alias.
            if (actionMethods.length == 0)
                actionMethods = Fn.filter(this.getClass().getMethods(), method -> method.getAnnotation(JsAPI.class) != null
                        && Arrays.asList(method.getAnnotation(JsAPI.class).aliases()).contains(action));

            // Two matches arise from overloads sharing a name or from two methods listing the same
            // alias when no exact name exists. Both cases throw here, are caught below and make
            // execute return false.
            if (actionMethods.length > 1) {
                throw new RuntimeException("action '" + action + "' has more than " +
                        "one method associated with it in BitrixMobile");
            } else if (actionMethods.length == 0) {
                throw new RuntimeException("action '" + action + "' has no method associated " +
                        "with it in BitrixMobile");
            }

            Method method = actionMethods[0];
            JsAPI jsAPI = method.getAnnotation(JsAPI.class);

            // A public method without the annotation is never invoked from JavaScript; isFound
            // stays false and that value is returned at the end.
            if (jsAPI == null) {
                failLogger.log("Failed call (no JsAPI annotation): %s", action);
                isFound = false;
            }
            else {
                String actionInfo = String.format("action '%s' (API version %s%s)", action, jsAPI.version(),
                        (jsAPI.onlyForDevelopers() ? ", developer only" : ""));

                // A non-void return value is only logged; invoke's result is discarded.
                Class actionMethodReturnType = method.getReturnType();
                if (actionMethodReturnType != Void.TYPE) {
                    logger.log("%s: handler return type is '%s' rather than 'void'", actionInfo, actionMethodReturnType.getSimpleName());
                }

                Class argumentTypes[] = method.getParameterTypes();
                Object arguments[];

                // In the parsing mode the page must pass exactly one JSON element per declared
                // parameter. For example test() declares none and therefore needs an empty
                // argument array.
                if (jsAPI.parseJsonArguments()) {
                    if (jsonArgs.length() != argumentTypes.length) {
                        String message = String.format("method associated with %s requires %s " +
                                "arguments, but %s given", actionInfo, argumentTypes.length, jsonArgs.length());
                        throw new RuntimeException(message);
                    }

                    arguments = new Object[argumentTypes.length];
                    JSONDeserializer deserializer = new JSONDeserializer();

                    for (int i = 0; i < argumentTypes.length; ++i) {
                        Class type = argumentTypes[i];
                        // Each element is read as text, so an object passed by the page arrives as
                        // its JSON string before being parsed into the parameter's type.
                        String argument = jsonArgs.getString(i);
                        Object deserialized;

                        // org.json types are built directly from the text; any other parameter
                        // type, such as ActionSheetConfig or GalleryController.Parameters, is
                        // filled by flexjson.
                        if (type == JSONObject.class)
                            deserialized = new JSONObject(argument);
                        else if (type == JSONArray.class)
                            deserialized = new JSONArray(argument);
                        else
                            deserialized = deserializer.deserialize(argument, type);

                        arguments[i] = deserialized;
                    }
                } else {
                    // Outside the parsing mode the handler must take exactly one JSONArray; the
                    // error message lists both signatures by simple class name, or "no arguments"
                    // when empty.
                    if (!Arrays.equals(argumentTypes, actionParameterTypes)) {
                        String expectedArgs = StringUtils.join(Fn.map(actionParameterTypes, Fn.ClassSimpleName), ", ");
                        String actualArgs = StringUtils.join(Fn.map(method.getParameterTypes(), Fn.ClassSimpleName), ", ");

                        throw new RuntimeException(String.format("the method associated with %s has invalid argument types\n" +
                            "expected: %s\n" +
                            "actual:   %s", actionInfo, (expectedArgs.isEmpty() ? "no arguments" : expectedArgs),
                                (actualArgs.isEmpty() ? "no arguments" : actualArgs)));
                    }

                    arguments = new Object[] { jsonArgs };
                }

                logger.log("--- %s: %s", actionInfo, Arrays.toString(argumentTypes));

                // An exception thrown inside the handler arrives wrapped in
                // InvocationTargetException, lands in the catch below and makes the call return
                // false.
                method.invoke(this, arguments);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            failLogger.log("Failed call: %s", action);

            // Only exceptions thrown directly in this method, such as parsing argument text in the
            // branch above, are JSONException here; a JSONException thrown inside a handler
            // arrives wrapped by invoke.
            if (e instanceof JSONException && DEBUG) {
                webView.addJavascriptInterface(new Object(), "injectedObject");
                webView.loadData("", "text/html", null);
                webView.loadUrl("javascript:alert('" + action + ": " + e.getMessage() + "')");
            }

            return false;
        }

        // Reached only on the path for a method without JsAPI, so this always returns false.
        return isFound;
    }

    /**
     * Schedules SendPeriodicDataService through AlarmManager to run at once and then every period,
     * with url and data as extras. period defaults to three hours, which TimeUnit converts to
     * 10,800,000 milliseconds.
     */
    @JsAPI(version = 13)
    public void startSendService(JSONArray args) throws JSONException {
        final Context context = cordova.getActivity().getApplicationContext();
        JSONObject jsonObject = new JSONObject(args.getString(0));
        long periodInMilliseconds = jsonObject.optLong("period", TimeUnit.MILLISECONDS.convert(3, TimeUnit.HOURS));
        String url = jsonObject.optString("url", "");
        String tempData = jsonObject.optString("data", "");
        // Turns a flat JSON object text into query form by dropping the outer characters and
        // rewriting separators, so {"a": "1", "b": "2"} becomes a: 1, b: 2, then a= 1& b= 2, then
        // a=1&b=2. The value needs at least two characters for the substring call.
        String data = tempData.substring(1, tempData.length() - 1).replace("\"", "").replace(":", "=").replace(",", "&").replace(" ", "");

        Intent intent = new Intent(context, SendPeriodicDataService.class);
        intent.putExtra("url", url);
        intent.putExtra("data", data);

        // Cancelling the matching PendingIntent first means a second call replaces the old
        // schedule instead of adding another one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), periodInMilliseconds, pendingIntent);
    }

    /**
     * Cancels the schedule set by startSendService. The intent here carries no extras, but
     * PendingIntent matching ignores extras, so with the same service class and request code 0 it
     * finds the same alarm.
     */
    @JsAPI(version = 13)
    public void stopSendService(JSONArray args) throws JSONException {
        final Context context = cordova.getActivity().getApplicationContext();

        Intent intent = new Intent(context, SendPeriodicDataService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);
        Log.i("SendPeriodicDataService", "STOP service for sending gps");
    }

    /**
     * Opens a native posting form on top of the page stack, seeded with the page's JSON as the
     * "initial-data" argument. On submit or cancel, the callback id under okButton or cancelButton
     * receives the form's data; a missing button or callback gives -1 and nothing is sent to the
     * page.
     */
    @JsAPI(version = 12)
    public void showPostForm(JSONArray args) throws JSONException {
        final JSONObject formData = new JSONObject(args.getString(0));
        PostingForm postingForm = new PostingForm();
        Bundle postingFormArguments = new Bundle();
        postingFormArguments.putString("initial-data", formData.toString());
        postingForm.setArguments(postingFormArguments);

        postingForm.setOnSumbitListener(postData -> {
            JSONObject okButton = JsonUtils.optJSONObject(formData, "okButton", new JSONObject());
            int jsCallbackId = okButton.optInt("callback", -1);

            if (jsCallbackId != -1)
                WebUtils.executeBxCallback(webView, "app", jsCallbackId, postData);
        });

        postingForm.setOnCancelListener(postData -> {
            JSONObject cancelButton = JsonUtils.optJSONObject(formData, "cancelButton", new JSONObject());
            int jsCallbackId = cancelButton.optInt("callback", -1);

            if (jsCallbackId != -1)
                WebUtils.executeBxCallback(webView, "app", jsCallbackId, postData);
        });

        ((AppActivity) cordova.getActivity())
            .getNavigator()
            .addPage(postingForm);
    }

    /**
     * "YES" clears the user lock on the left drawer and "NO" sets it; any other text leaves the
     * user lock unchanged. The app lock is cleared in every case and unlockLeftDrawer gets true
     * only for "YES".
     */
    @JsAPI(version = 12)
    public void enableLeft(JSONArray args) throws JSONException {
        AppActivity activity = (AppActivity) cordova.getActivity();

        if (args.getString(0).equals("YES")) {
            activity.drawerController.setUserLockLeftDrawer(false);
        } else if (args.getString(0).equals("NO")) {
            activity.drawerController.setUserLockLeftDrawer(true);
        }
        activity.drawerController.setAppLockLeftDrawer(false);
        activity.drawerController.unlockLeftDrawer(args.getString(0).equals("YES"));
    }

    /**
     * Same steps as enableLeft, applied to the right drawer.
     */
    @JsAPI(version = 12)
    public void enableRight(JSONArray args) throws JSONException {
        AppActivity activity = (AppActivity) cordova.getActivity();

        if (args.getString(0).equals("YES")) {
            activity.drawerController.setUserLockRightDrawer(false);
        } else if (args.getString(0).equals("NO")) {
            activity.drawerController.setUserLockRightDrawer(true);
        }
        activity.drawerController.setAppLockRightDrawer(false);
        activity.drawerController.unlockRightDrawer(args.getString(0).equals("YES"));
    }

    /**
     * Routes show, hide, clear, focus or setParams to the text input of the fragment that owns
     * this WebView; nothing happens when the WebView has no fragment.
     */
    @JsAPI(version = 10)
    public void textPanelAction(JSONArray args) throws JSONException {
        // The position of the action name in this list is the switch case below; an unknown action
        // gives indexOf -1, which matches no case.
        ArrayList<String> actions = new ArrayList<String>(Arrays.asList("show", "hide", "clear", "focus", "setParams"));

        String action = new JSONObject(args.getString(0)).optString("action");
        // params is null when the page sends no "params" object; showWithParams and setParams
        // receive that null as is.
        JSONObject params = new JSONObject(args.getString(0)).optJSONObject("params");
        WebViewFragment webViewFragment = AppActivity.instance.getNavigator().findWebFragment(webView);

        if (webViewFragment != null) {
            // Retargeted on every call so the input sends its results to the WebView that issued
            // this call.
            webViewFragment.getInput().setTargetWebView(webView);

            switch (actions.indexOf(action)) {
                case 0:
                    webViewFragment.getInput().showWithParams(params);
                    break;

                case 1:
                    webViewFragment.getInput().hide();
                    break;

                case 2:
                    webViewFragment.getInput().clear();
                    break;

                case 3:
                    webViewFragment.getInput().setFocusOnKeyboard();
                    break;

                case 4:
                    webViewFragment.getInput().setParams(params);
                    break;
            }
        }
    }

    /**
     * Updates the title, description, callback and icon stored on the calling page's fragment,
     * then runs the show, hide or setParams action on the action bar only while that page is on
     * top.
     */
    @JsAPI(version = 10)
    public void titleAction(JSONArray args) throws JSONException {
        final AppActivity activity = (AppActivity) cordova.getActivity();
        final WebViewFragment webFragment = getParentFragment();
        final Fragment currentFragment = AppActivity.instance.getNavigator().getCurrentPage();

        String action = new JSONObject(args.getString(0)).optString("action");
        JSONObject params = new JSONObject(args.getString(0)).optJSONObject("params");

        // The handlers read title data from the fragment when they run, which is after the params
        // below have been stored, so setParams shows the values sent in this same call.
        Map<String, Runnable> actionHandlers = new HashMap<String, Runnable>() {{
            put("show", new Runnable() {
                @Override
                public void run() {
                    // The title bar is shown only when the fragment has a non-empty title.
                    if (!webFragment.getTitle().equalsIgnoreCase("")) {
                        activity.mActionBarController.showTitleBar();
                    }
                }
            });

            put("hide", new Runnable() {
                @Override
                public void run() {
                    activity.mActionBarController.hideTitleBar();
                }
            });

            put("setParams", new Runnable() {
                @Override
                public void run() {
                    activity.mActionBarController.setTitleBarParams(webFragment.getTitle(), webFragment.getDescription(), webFragment.getTitleCallback());
                }
            });
        }};

        // Values are stored on the fragment even when it is not the current page, and only keys
        // present in params overwrite earlier ones; the icon is always replaced or cleared.
        if (params != null) {
            String imageUrl = params.optString("imageUrl", "");
            String title = params.optString("text", null);
            String description = params.optString("detailText", null);
            String titleCallback = params.optString("callback", null);

            // An empty imageUrl clears the icon on the fragment, and in the action bar only if
            // this page is currently on top.
            if (!imageUrl.isEmpty()) {
                activity.mActionBarController.downloadAndCacheIcon(webFragment, imageUrl);
            }
            else {
                webFragment.setTitleIcon(null);

                if (currentFragment == webFragment)
                    activity.mActionBarController.setTitleIcon(null);
            }

            if (title != null)
                webFragment.setTitle(title);

            if (description != null)
                webFragment.setDescription(description);

            if (titleCallback != null)
                webFragment.setTitleCallback(titleCallback);
        }

        // Title actions affect the shared action bar, so they run only for the page on top; an
        // unknown action name finds no handler and does nothing.
        if (currentFragment == webFragment) {
            Runnable actionHandler = actionHandlers.get(action);

            if (actionHandler != null) {
                // With the modern-style resource flag set, actions run only when the preference
                // flag is on and notifications sit on the right or are hidden; without the
                // resource flag they always run.
                if (activity.getResources().getBoolean(R.bool.usingModernStyleFlag)) {
                    if (activity.mPref.getModernStyleFlag() && (ActionBarController.gravityNotifications.equalsIgnoreCase("right") || AppActivity.instance.mActionBarController.getNotificationsVisibility() == View.GONE)) {
                        actionHandler.run();
                    }
                } else
                    actionHandler.run();
            }
        }
    }

    /**
     * Builds an action sheet in the owning fragment's manager from the parsed config, adds buttons
     * in array order with their callback ids, then returns the sheet's id to the page's onCreate
     * callback as an ActionSheetDescriptor, which showActionSheet later takes back.
     */
    @JsAPI(parseJsonArguments = true, version = 10)
    public void createActionSheet(final ActionSheetConfig config) {
        logger.log("");

        ifWebviewBelongsToFragment(new Fn.VoidUnary<WebViewFragment>() {
            @Override
            public void apply(WebViewFragment webViewFragment) {
                ActionSheetManager actionSheetManager = webViewFragment.getActionSheetManager();

                ActionSheet actionSheet = actionSheetManager.createActionSheet(
                    webView, config.id, config.title);

                for (ActionSheetConfig.Button buttonConfig : config.buttons)
                    actionSheet.addButton(buttonConfig.id, buttonConfig.title, buttonConfig.callbackId);

                WebUtils.executeBxCallback(webView, "app", config.onCreateCallbackId,
                    new ActionSheetDescriptor(actionSheet.getId()));
            }
        });
    }

    /**
     * Looks up the sheet by the id the page received from createActionSheet. An unknown id throws
     * from inside the handler, so execute logs the failure and returns false; a found sheet is
     * shown on the UI thread.
     */
    @JsAPI(parseJsonArguments = true, version = 10)
    public void showActionSheet(final ActionSheetDescriptor descriptor) {
        ifWebviewBelongsToFragment(new Fn.VoidUnary<WebViewFragment>() {
            @Override
            public void apply(WebViewFragment webViewFragment) {
                ActionSheetManager actionSheetManager = webViewFragment.getActionSheetManager();
                final ActionSheet actionSheet = actionSheetManager.getActionSheet(descriptor.id);

                if (actionSheet == null)
                    throw new NullPointerException(String.format("there's no such action sheet for id='%s'", descriptor.id));

                AppActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        actionSheet.show();
                    }
                });
            }
        });
    }

    /**
     * Runs the action only when this WebView belongs to a WebViewFragment and otherwise does
     * nothing, so callers need no null check of their own.
     */
    private void ifWebviewBelongsToFragment(Fn.VoidUnary<WebViewFragment> action) {
        WebViewFragment fragment = AppActivity.instance.getNavigator().findWebFragment(webView);

        if (fragment != null)
            action.apply(fragment);
    }

    /**
     * Starts the pull-to-refresh indicator after a 500 ms delay on the main looper. The fragment
     * and its pull view are checked now, when the call arrives, not when the delayed runnable
     * runs.
     */
    @JsAPI(version = 9)
    public void pullDownLoadingStart(JSONArray args) {
        final WebViewFragment fragment = AppActivity.instance.getNavigator().findWebFragment(webView);

        if (fragment != null && fragment.getPull() != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    fragment.getPull().setRefreshing(true);
                }
            }, 500);
        }
    }

    /**
     * Offers once per stored account to add it to the Android accounts, and only in the app with
     * the one package name checked below.
     */
    @JsAPI(onlyForDevelopers = true, version = 8)
    public void offerAndroidAccountContactsSync(JSONArray args) {
        if (!AppActivity.instance.getPackageName().equals("com.bitrix24.android"))
            return;

        final UserAccount currentAccount = AccountStorage.fromPreferences();

        if (currentAccount == null)
            return;

        if (currentAccount.askedForAndroidContactsSync)
            return;

        // The asked flag is saved before the dialog appears, so the offer is not repeated whatever
        // the user answers, or if the dialog is dismissed.
        currentAccount.askedForAndroidContactsSync = true;
        AccountStorage.addOrUpdate(currentAccount);

        // Only the positive button does anything: it registers the account with the Android
        // account manager and stores the account again.
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        AndroidAccounts.add(AppActivity.instance,
                                "Bitrix24",
                                currentAccount.serverUrl.toString(),
                                currentAccount.login,
                                currentAccount.password);

                        AccountStorage.addOrUpdate(currentAccount);
                        break;
                }
            }
        };

        // The dialog is built on the calling thread but shown on the UI thread.
        final AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.instance);
        builder.setMessage(R.string.androidAccountContactsSyncDialogMessage)
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.nope, dialogClickListener);

        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

    /**
     * Declares no parameters in parsing mode, so execute accepts it only when the page passes an
     * empty argument array.
     */
    @JsAPI(onlyForDevelopers = true, parseJsonArguments = true, version = 7)
    public void test() {
        Native.hello();
    }

    /**
     * Sends the last successfully loaded URL to the page's callback as the object literal text {
     * url: '...' }, found through the drawer's fragment list rather than the navigator.
     */
    @JsAPI(onlyForDevelopers = true, version = 7)
    public void getLastUrl(JSONArray args) throws JSONException {
        String callback = new JSONObject(args.getString(0)).optString("callback", null);

        if (callback != null) {
            AppActivity.instance.drawerController.getFragments().getForWebView((WebView) webView).executeCallback(callback,
                    String.format("{ url: '%s'}", AppActivity.instance.mPref.getLastSuccessUrl()));
        }
    }

    /**
     * Same reply shape as getLastUrl, with the static selected account converted to text by
     * String.format.
     */
    @JsAPI(onlyForDevelopers = true, version = 7)
    public void getUrlToEdit(JSONArray args) throws JSONException {
        String callback = new JSONObject(args.getString(0)).optString("callback", null);

        if (callback != null) {
            AppActivity.instance.drawerController.getFragments().getForWebView((WebView) webView).executeCallback(callback,
                    String.format("{ url: '%s'}", BitrixMobileAccountsFragment.selectedAccount));
        }
    }

    @JsAPI(version = 7)
    public void showDocumentsCache(JSONArray args) {
    }

    /**
     * Kept as another name for showSlidingPanel and forwards its arguments unchanged.
     */
    @JsAPI(version = 7)
    public void showButtonPanel(JSONArray args) throws JSONException {
        showSlidingPanel(args);
    }

    /**
     * With a settings argument, replaces the panel's buttons with those under "buttons" and sets
     * stickiness; without one, the existing panel is shown as it is. Nothing happens when the
     * page's fragment has no sliding panel.
     */
    @JsAPI(version = 7)
    public void showSlidingPanel(JSONArray args) throws JSONException {
        final SlidingPanel slidingPanel = getCurrentSlidingPanel();

        if (slidingPanel != null) {
            if (args.length() > 0) {
                slidingPanel.clear();

                JSONObject panelSettings = new JSONObject(args.getString(0));
                JSONObject buttons = panelSettings.getJSONObject("buttons");

                // Buttons are added in the order names() returns the keys, each from the JSON
                // object stored under its key.
                for (int i = 0; i < buttons.names().length(); ++i) {
                    JSONObject button = buttons.getJSONObject(buttons.names().getString(i));
                    slidingPanel.addButton(button);
                }

                // hidden_sliding_panel defaults to "YES", which gives a non-sticky panel; any
                // other value, compared ignoring case, makes it sticky.
                slidingPanel.setSticky(!panelSettings.optString("hidden_sliding_panel", "YES").equalsIgnoreCase("yes"));
            }

            AppActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    slidingPanel.show();
                }
            });
        }
    }

    /**
     * Kept as another name for hideSlidingPanel and forwards its arguments unchanged.
     */
    @JsAPI(version = 7)
    public void hideButtonPanel(JSONArray args) {
        hideSlidingPanel(args);
    }

    /**
     * The panel is looked up again inside the UI runnable, so it hides whichever panel belongs to
     * the page's fragment at that moment.
     */
    @JsAPI(version = 7)
    public void hideSlidingPanel(JSONArray args) {
        if (getCurrentSlidingPanel() != null) {
            AppActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCurrentSlidingPanel().hide();
                }
            });
        }
    }

    /**
     * Shows the native select picker and sends the chosen values to the page's callback as
     * {"values":[...]}.
     */
    @JsAPI(version = 7)
    public void showSelectPicker(JSONArray args) throws JSONException {
        JSONObject params = new JSONObject(args.getString(0));
        String[] values = Utils.jsonArrayToNative(String.class, params.getJSONArray("values"));
        String[] defaultValues = null;

        // default_value may be an array or a single string: getJSONArray throws for a string, so
        // the fallback wraps it, turning "b" into ["b"], while a missing key gives an empty array.
        try {
            defaultValues = Utils.jsonArrayToNative(String.class, params.getJSONArray("default_value"));
        } catch (JSONException e) {
            defaultValues = new String[] {};
            String defaultValue = params.optString("default_value", null);

            if (defaultValue != null)
                defaultValues = ArrayUtils.add(defaultValues, defaultValue);
        }

        // Multi-select is on only when "multiselect" equals "yes" ignoring case; a missing key
        // gives "" and stays off.
        boolean multiSelectEnabled = params.optString("multiselect").equalsIgnoreCase("yes");
        // A missing callback throws here, before the picker is shown, so the call fails and
        // execute returns false.
        final String callback = params.getString("callback");

        AppActivity.instance.mJsSelectPickerController.show(
            multiSelectEnabled,
            values,
            defaultValues,
            new Handler(),
            new Fn.VoidUnary<String[]>() {
                @Override
                public void apply(String[] selected) {
                    // Folds the selected strings into a JSONArray in the order the picker returned
                    // them.
                    final JSONArray resultValues = Fn.fold(selected, new JSONArray(), new Fn.Folder<JSONArray, String>() {
                        @Override
                        public JSONArray apply(JSONArray jsonArray, String selectedValue) {
                            return jsonArray.put(selectedValue);
                        }
                    });

                    try {
                        JSONObject result = new JSONObject().put("values", resultValues);
                        // The result goes to whatever page is on top when the user finishes, cast
                        // to WebViewFragment, rather than to the WebView that opened the picker.
                        WebViewFragment fragment = (WebViewFragment) AppActivity.instance.getNavigator().getCurrentPage();
                        fragment.executeCallback(callback, result.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        );
    }

    @JsAPI(version = 7)
    public void hideSelectPicker(JSONArray args) {
        AppActivity.instance.mJsSelectPickerController.hide();
    }

    @JsAPI(version = 7)
    public void updateButtonBadge(JSONArray args) {
    }

    /**
     * Starts an installed barcode scanner app for a result, or shows an error dialog when none is
     * installed. The page's callback and WebView stay in the static fields so they outlive this
     * call.
     */
    @JsAPI(version = 6)
    public void openBarCodeScanner(JSONArray args) throws JSONException {
        barCodeCallback = null;
        barcodeWebview = null;

        String callback = new JSONObject(args.getString(0)).optString("callback", null);

        if (callback != null) {
            AppActivity activity = AppActivity.instance;
            barCodeCallback = callback;
            barcodeWebview = (WebView) webView;

            if (BarCodeScanner.isScannerInstalled(activity)) {
                final Intent intent = BarCodeScanner.makeIntent();
                // 49374 is the request code passed to startActivityForResult for the scan.
                activity.startActivityForResult(intent, 49374);
            } else {
                BarCodeScanner.showErrorDialog(activity);
            }
        }
    }

    /**
     * Opens the gallery with the parsed parameters only when at least one photo is given; a null
     * or empty list does nothing.
     */
    @JsAPI(parseJsonArguments = true, version = 6)
    public void openPhotos(GalleryController.Parameters parameters) {
        if (parameters.photos != null && parameters.photos.length > 0)
            ((AppActivity) cordova.getActivity()).mGalleryController.show(parameters);
    }

    @JsAPI(version = 6)
    public void removeAllCache(JSONArray args) {
    }

    /**
     * Opens a URL as a new page on the stack, or hands it to another app. Arguments are either a
     * JSON object with url, data, title, modal, unique and bx24ModernStyle, or a plain URL string.
     */
    @JsAPI(aliases = "openNewPage", version = 6)
    public void loadPageBlank(JSONArray args) throws JSONException,
            MalformedURLException, URISyntaxException, UnsupportedEncodingException {
        AppActivity activity = (AppActivity) cordova.getActivity();

        // A current page marked closable on new page is removed together with any pages after it
        // before the new one is added.
        Fragment currentPage = activity.getNavigator().getCurrentPage();
        if (currentPage instanceof WebViewFragment && ((WebViewFragment) currentPage).isClosableOnNewPage())
            activity.getNavigator().removeCurrentAndSubsequentPages();

        String data = null;
        String title = null;
        String url = null;
        boolean isModal = false;
        boolean isUnique = false;
        boolean bx24ModernStyle = false;

        // If the argument is not a JSON object, the first argument is taken as the URL and every
        // option keeps its default. After a successful parse data and title are "" rather than
        // null when their keys are missing, so the null checks below only skip in the plain-URL
        // case.
        try {
            JSONObject json = new JSONObject(args.getString(0));
            data = json.optString("data");
            title = json.optString("title");
            url = json.optString("url");
            isModal = Utils.jsonYesNoToBoolean(json.optString("modal"));
            isUnique = Utils.jsonYesNoToBoolean(json.optString("unique"));
            bx24ModernStyle = Utils.jsonYesNoToBoolean(json.optString("bx24ModernStyle"));
        } catch (Exception e) {
            if (args.length() > 0) {
                url = args.getString(0);
            }
        }

        // Invalid URLs are ignored; a valid one is either opened in the app or passed on, and the
        // drawers are closed in every case.
        UrlRecognizer recognizedUrl = UrlRecognizer.get(url);
        if (recognizedUrl.isValid()) {
            // Only a non-service URL on the app's host becomes an in-app page, loaded from the
            // recognizer's final URL.
            if (!recognizedUrl.isServiceUrl() && recognizedUrl.isAppHost()) {
                if (recognizedUrl.isAppHost()) {
                    WebViewFragment page = new WebViewFragment(recognizedUrl.getFinalUrl(), activity);
                    page.setBx24ModernStyleFlag(bx24ModernStyle);

                    if (data != null)
                        page.setData(data);

                    if (title != null)
                        page.setTitle(title);

                    page.setIsModal(isModal);
                    page.setUniqueness(isUnique);
                    activity.getNavigator().addPage(page);
                }
            }
            else {
                // Valid URLs that are service URLs or on another host go to the system with
                // ACTION_VIEW; a failure to start an activity is only printed.
                try {
                    Uri uri = Uri.parse(url);
                    Intent openlink = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(openlink);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        activity.drawerController.closeSliders();
    }

    /**
     * Replaces the whole page stack with one new page. The argument is a plain URL, or a JSON
     * object when its text starts with "{", carrying url and bx24ModernStyle.
     */
    @JsAPI(aliases = "loadPage", version = 6)
    public void loadPageStart(JSONArray args) throws JSONException,
            MalformedURLException, URISyntaxException, UnsupportedEncodingException {
        final AppActivity activity = (AppActivity) cordova.getActivity();
        String url = null;
        boolean bx24ModernStyle = false;

        if (!args.getString(0).startsWith("{")) {
            url = args.getString(0);
        }
        else {
            JSONObject settings = new JSONObject(args.getString(0));
            bx24ModernStyle = Utils.jsonYesNoToBoolean(settings.optString("bx24ModernStyle", "false"));
            if (settings.has("url")) {
                url = settings.getString("url");
            }
        }

        // The stack and the action bar's button, title, description, callback and icon are reset
        // before the URL is checked, so a missing url still leaves an emptied stack before the
        // exception.
        activity.getNavigator().clear();
        activity.mActionBarController.removeRightButton();
        activity.mActionBarController.setTitle("");
        activity.mActionBarController.setDescription("");
        activity.mActionBarController.setTitleCallback("");
        activity.mActionBarController.setTitleIcon(null);

        if (url == null)
            throw new IllegalArgumentException("url");

        if (!url.startsWith("file://"))
            url = UrlRecognizer.getFinalURL(url);
        else
            url = Utils.encodeURL(String.valueOf(Uri.parse(url)));

        final WebViewFragment page = new WebViewFragment(url, activity);
        page.setBx24ModernStyleFlag(bx24ModernStyle);
        activity.getNavigator().addPage(page);
        activity.drawerController.closeSliders();
    }

    /**
     * Opens the left drawer; called by name only, since openMenu resolves to its own method.
     */
    @JsAPI(aliases = "openMenu", version = 6)
    public void openLeft(JSONArray args) {
        AppActivity.instance.drawerController.openLeft();
    }

    @JsAPI(aliases = "openMenu", version = 6)
    public void openRight(JSONArray args) {
        AppActivity.instance.drawerController.openRight();
    }

    /**
     * Stores a non-empty title on the calling page's fragment and shows it in the action bar only
     * if that page is on top; optString never returns null, so only an empty title is skipped.
     */
    @JsAPI(version = 6)
    public void setPageTitle(JSONArray args) throws JSONException {
        JSONObject json = new JSONObject(args.getString(0));
        final String title = json.optString("title");
        final AppActivity activity = (AppActivity) cordova.getActivity();

        if ((title != null) && (title.length() > 0)) {
            final WebViewFragment fr = getParentFragment();
            final Fragment current = AppActivity.instance.getNavigator().getCurrentPage();

            fr.setTitle(title);

            if (current == fr) {
                activity.mActionBarController.setTitle(title);
            }
        }
    }

    /**
     * Drops the cache of the list adapter registered under table_id and reloads it with the
     * adapter's own URL and cache setting. An unknown table id or an adapter that is still loading
     * is left alone.
     */
    @JsAPI(version = 5)
    public void removeTableCache(JSONArray args) throws JSONException {
        JSONObject params = new JSONObject(args.getString(0));

        if (params.has("table_id")) {
            ListAdapter listAdapter = (ListAdapter) AppActivity.instance.mAdapterHelper.getAdapters().get(params.getString("table_id"));

            if (listAdapter != null && !listAdapter.isLoading()) {
                listAdapter.removeCache();

                // The adapter is added as listener, so the downloaded data goes back into the same
                // adapter whose cache was cleared.
                DataDownloader downloader = new DataDownloader();
                downloader.setUseCache(listAdapter.getSettings().isCache());
                downloader.setUrl(listAdapter.getSettings().getUrl());
                downloader.addListener(listAdapter);
                downloader.execute();
            }
        }
    }

    /**
     * Configures and shows the calling page's date picker. format, type and callback are required;
     * a missing one throws before the picker is shown.
     */
    @JsAPI(version = 5)
    public void showDatePicker(JSONArray data) throws JSONException,
            ParseException, UnsupportedEncodingException, MalformedURLException {
        WebViewFragment currentFragment = getParentFragment();
        JSONObject params = new JSONObject(data.getString(0));

        // The picker is created once per fragment and reused on later calls, so settings not
        // passed again are overwritten here rather than kept.
        if (currentFragment.getDatePicker() == null) {
            currentFragment.setDatePicker(new DatePicker(AppActivity.instance, webView));
        }

        DatePicker picker = currentFragment.getDatePicker();

        if (picker != null) {
            picker.setFormat(params.getString("format"));
            // start_date defaults to the current date formatted with the picker's own format;
            // min_date and max_date default to "".
            picker.setStartDate(params.has("start_date") ? params.getString("start_date") : (new SimpleDateFormat(picker.getFormat())).format(new Date()));
            picker.setMinDate(params.has("min_date") ? params.getString("min_date") : "");
            picker.setMaxDate(params.has("max_date") ? params.getString("max_date") : "");
            picker.setType(params.getString("type"));
            picker.setCallback(params.getString("callback"));
            picker.showPicker();
        }
    }

    /**
     * Hides the picker made by showDatePicker on the same page; it expects that picker to exist.
     */
    @JsAPI(version = 5)
    public void hideDatePicker(JSONArray data) throws JSONException,
            ParseException, UnsupportedEncodingException, MalformedURLException {
        WebViewFragment currentFragment = getParentFragment();

        DatePicker picker = currentFragment.getDatePicker();
        picker.hidePicker();
    }

    /**
     * Targets the owning fragment's text input at this WebView and shows it configured from the
     * JSON argument.
     */
    @JsAPI(version = 4)
    public void showInput(JSONArray args) throws UnsupportedEncodingException, JSONException {
        JSONObject json = new JSONObject(args.getString(0));

        WebViewFragment webViewFragment = AppActivity.instance.getNavigator().findWebFragment(webView);
        if (webViewFragment != null) {
            webViewFragment.getInput().setTargetWebView(webView);
            webViewFragment.getInput().show(json);
        }
    }

    /**
     * Loading is turned on only when status equals "YES" ignoring case; any other value or a
     * missing key turns it off.
     */
    @JsAPI(version = 4)
    public void showInputLoading(JSONArray args) throws UnsupportedEncodingException, JSONException {
        JSONObject json = new JSONObject(args.getString(0));
        WebViewFragment webViewFragment = AppActivity.instance.getNavigator().findWebFragment(webView);

        if (webViewFragment != null) {
            if (json.has("status") && json.getString("status").equalsIgnoreCase("YES")) {
                webViewFragment.getInput().Loading(true);
            } else {
                webViewFragment.getInput().Loading(false);
            }
        }
    }

    @JsAPI(version = 4)
    public void clearInput(JSONArray args) throws UnsupportedEncodingException {
        WebViewFragment webViewFragment = AppActivity.instance.getNavigator().findWebFragment(webView);

        if (webViewFragment != null) {
            webViewFragment.getInput().clear();
        }
    }

    @JsAPI(version = 4)
    public void hideInput(JSONArray args) throws UnsupportedEncodingException {
        WebViewFragment webViewFragment = AppActivity.instance.getNavigator().findWebFragment(webView);
        if (webViewFragment != null) {
            webViewFragment.getInput().hide();
        }
    }

    /**
     * Reloads this WebView, using the page's url when given and otherwise its current URL. Exactly
     * one argument is needed; other counts do nothing. Both reading the URL and loading happen on
     * the UI thread.
     */
    @JsAPI(version = 3)
    public void reload(JSONArray args) throws JSONException,
            MalformedURLException, URISyntaxException, UnsupportedEncodingException {
        if (args.length() == 1) {
            final JSONObject json = new JSONObject(args.optString(0));

            AppActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String url = json.optString("url", webView.getUrl());
                    webView.loadUrl(UrlRecognizer.get(url).getFinalUrl());
                }
            });
        }
    }

    @JsAPI(version = 3)
    public void flipScreen(JSONArray args) {
    }

    @JsAPI(version = 3)
    public void removeButtons(JSONArray args) {
        AppActivity.instance.mActionBarController.removeRightButton();
    }

    /**
     * Opens a table page from the JSON settings; openBXTableImpl gets no fallback activity.
     */
    @JsAPI(version = 3)
    public void openBXTable(JSONArray args) throws JSONException {
        openBXTableImpl(args, null);
    }

    /**
     * Opens a download dialog for the url on the UI thread, naming the file from the URL with the
     * unnamed string as fallback; an empty or missing url does nothing.
     */
    @JsAPI(version = 3)
    public void openDocument(JSONArray args) throws JSONException {
        String url = new JSONObject(args.optString(0)).optString("url", "");

        if (url.length() > 0) {
            AppActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UrlRecognizer fileUrl = UrlRecognizer.get(url);
                    new DownloadFileDialog(AppActivity.instance, fileUrl.getObjUri(),
                            fileUrl.getFileName(AppActivity.instance.getResources().getString(R.string.unnamed)));
                }
            });
        }
    }

    /**
     * A missing argument and the literal "empty" both mean no settings, so the loader shows with
     * text "".
     */
    @JsAPI(version = 3)
    public void showPopupLoader(JSONArray args) throws JSONException {
        String strData = args.optString(0, "{}");

        if (strData.equalsIgnoreCase("empty")) {
            strData = "{}";
        }

        String text = new JSONObject(strData).optString("text", "");
        WebViewFragment fragment = getParentFragment();
        fragment.showPopupLoader(text);
    }

    @JsAPI(version = 3)
    public void hidePopupLoader(JSONArray args) throws JSONException {
        WebViewFragment fragment = getParentFragment();
        fragment.hidePopupLoader();
    }

    /**
     * Acts on the page on top, not necessarily the caller: it stores data on that page and passes
     * the same data to the callback there. Both keys must be present.
     */
    @JsAPI(version = 3)
    public void changeCurPageParams(JSONArray args) throws JSONException {
        JSONObject json = new JSONObject(args.getString(0));

        if (json.has("callback") && json.has("data")) {
            Fragment fr = AppActivity.instance.getNavigator().getCurrentPage();

            if (fr != null && (fr instanceof WebViewFragment)) {
                WebViewFragment webViewFragment = (WebViewFragment) fr;
                webViewFragment.setData(json.getString("data"));
                webViewFragment.executeCallback(json.getString("callback"), json.getString("data"));
            }
        }
    }

    /**
     * Sends the data stored on the calling page's fragment to its callback; without a callback key
     * nothing happens.
     */
    @JsAPI(version = 3)
    public void getPageParams(JSONArray args) throws JSONException {
        JSONObject json = new JSONObject(args.getString(0));

        if (json.has("callback")) {
            WebViewFragment fragment = AppActivity.instance.getNavigator().findWebFragment(webView);

            if (fragment != null) {
                fragment.executeCallback(json.getString("callback"), fragment.getData());
            }
        }
    }

    /**
     * Creates the page's context menu on first use and rebuilds it from the JSON each call; an
     * empty object leaves the menu unchanged.
     */
    @JsAPI(version = 3)
    public void menuCreate(JSONArray args) throws JSONException, MalformedURLException {
        JSONObject jsonObject = new JSONObject(args.getString(0));

        if (jsonObject.length() > 0) {
            final AppActivity activity = (AppActivity) cordova.getActivity();
            WebViewFragment currentFragment = getParentFragment();

            if (currentFragment.getContextMenu() == null) {
                currentFragment.setContextMenu(new ContextMenu(activity, currentFragment));
            }

            currentFragment.getContextMenu().setData(jsonObject);
            currentFragment.getContextMenu().build(true);
        }
    }

    /**
     * Does nothing until menuCreate has created a menu for this page.
     */
    @JsAPI(version = 3)
    public void menuShow(JSONArray args) throws MalformedURLException {
        WebViewFragment currentFragment = getParentFragment();

        if (currentFragment.getContextMenu() != null) {
            currentFragment.getContextMenu().show();
        }
    }

    @JsAPI(version = 3)
    public void menuHide(JSONArray args) {
        WebViewFragment currentFragment = getParentFragment();

        if (currentFragment.getContextMenu() != null) {
            currentFragment.getContextMenu().hide();
        }
    }

    /**
     * Tells the page whether its fragment is on top, as {"status":"visible"} or
     * {"status":"notvisible"}. A WebView without a fragment gets no reply.
     */
    @JsAPI(version = 2)
    public void checkOpenStatus(JSONArray args) throws JSONException {
        JSONObject json = new JSONObject(args.getString(0));
        Fragment fragment = AppActivity.instance.getNavigator().findWebFragment(webView);
        Fragment current = AppActivity.instance.getNavigator().getCurrentPage();
        String status = "notvisible";

        if (fragment instanceof WebViewFragment) {
            if (current == fragment) {
                status = "visible";
            }

            ((WebViewFragment) fragment).executeCallback(json.getString("callback"), String.format("{\"status\":\"%s\"}", status));
        }
    }

    /**
     * Fires a request at the URL on the background executor and reads only the response code; the
     * page gets no result and IO errors are only printed.
     */
    @JsAPI(version = 2)
    public void asyncRequest(JSONArray args) throws JSONException {
        JSONObject json = new JSONObject(args.getString(0));

        if (json.has("url")) {
            final String url = json.optString("url");

            ASYNC_REQUEST_EXECUTOR_SERVICE.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        NetUtils.setupUrlConnection(UrlRecognizer.get(url).getObjUrl()).getResponseCode();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Reloads the "page" argument stored on the owning fragment into this WebView, asserting that
     * it is set.
     */
    @JsAPI(onlyForDevelopers = true, version = 1)
    public void loadLastFailedPage(JSONArray args) {
        Utils.assertNotNull(args, "args");
        final WebViewFragment fragment = AppActivity.instance.getNavigator().findWebFragment(webView);

        if (fragment != null) {
            final String pageUrl = fragment.getArguments().getString("page", null);
            Utils.assertNotNull(pageUrl, "pageUrl");
            webView.loadUrl(pageUrl);
        }
    }

    @JsAPI(onlyForDevelopers = true, version = 1)
    public void openRegister(JSONArray args) throws JSONException,
            MalformedURLException, URISyntaxException, UnsupportedEncodingException {
        JSONObject settings = new JSONObject(args.getString(0));

        if (settings.has("url")) {
            String url;

            if (!settings.getString("url").contains("https://") && !settings.getString("url").contains("http://")) {
                url = String.format("%s%s", AppActivity.instance.mPref.getServer(), settings.getString("url"));
            } else {
                url = String.format("%s", settings.getString("url"));
            }

            WebViewFragment page = new WebViewFragment(UrlRecognizer.getFinalURL(url), AppActivity.instance);

            if (settings.has("title")) {
                page.getArguments().putString("title", settings.optString("title"));
            }

            if (settings.has("data")) {
                page.getArguments().putString("data", settings.optString("data"));
            }

            page.getArguments().putBoolean("isregister", true);
            AppActivity.instance.getNavigator().addPage(page);
        }
    }

    /**
     * Sends three scripts in order: the device language, a fixed auth status, then a call to the
     * page's Localize function.
     */
    @JsAPI(onlyForDevelopers = true, version = 1)
    public void getInfo(JSONArray args) {
        webView.sendJavascript(String.format("appLang = '%s';", Locale.getDefault().getLanguage()));
        webView.sendJavascript(String.format("var authStatus = '%s'", "after_logout"));
        webView.sendJavascript("Localize();");
    }

    /**
     * With a callback, answers the page with whether this is the activity's first load.
     */
    @JsAPI(onlyForDevelopers = true, version = 1)
    public void isFirstAuth(JSONArray args) throws Exception {
        JSONObject json = new JSONObject(args.getString(0));
        if (json.has("callback")) {
            webView.sendJavascript(String.format("window.app.CallBackExecute(%s,%s);", json.optString("callback"), AppActivity.instance.isFirstLoad()));
        } else {
            webView.sendJavascript(String.format("window.app.CallBackExecute(%s,%s);", json.optString("callback"), false));
        }
    }

    @JsAPI(onlyForDevelopers = true, version = 1)
    public void hideSplashScreen(JSONArray args) {
        AppActivity.instance.mSplashController.hide();
    }

    @JsAPI(onlyForDevelopers = true, version = 1)
    public void showSplashScreen(JSONArray args) throws JSONException {
        AppActivity.instance.mSplashController.show();
    }

    /**
     * Runs fireStartApp with the given url on the page currently on top, cast to WebViewFragment,
     * on the UI thread.
     */
    @JsAPI(onlyForDevelopers = true, version = 1)
    public void generateStartApp(JSONArray args) throws JSONException,
            MalformedURLException, URISyntaxException, UnsupportedEncodingException {
        final WebViewFragment webFragment = (WebViewFragment) ((AppActivity) cordova.getActivity()).getNavigator().getCurrentPage();
        final JSONObject json = new JSONObject(args.getString(0));

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webFragment.fireStartApp(json.optString("url"));
            }
        });
    }

    /**
     * Same as generateStartApp but passes the whole JSON object to fireStartAppWithData.
     */
    @JsAPI(onlyForDevelopers = true, version = 1)
    public void fireStartAppWithData(JSONArray args) throws JSONException,
            MalformedURLException, URISyntaxException, UnsupportedEncodingException {
        final WebViewFragment webFragment = (WebViewFragment) ((AppActivity) cordova.getActivity()).getNavigator().getCurrentPage();
        final JSONObject json = new JSONObject(args.getString(0));

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webFragment.fireStartAppWithData(json);
            }
        });
    }

    /**
     * Forwards to showAuthForm; called by name only, since "showAuthForm" resolves to its own
     * method.
     */
    @JsAPI(aliases = "showAuthForm", version = 1)
    public void logOut(JSONArray args) {
        showAuthForm(args);
    }

    /**
     * Shown only when the usingAppAccounts resource is true: the accounts screen goes on top and
     * the action bar is hidden while the drawers are closed and locked, on the UI thread.
     */
    @JsAPI(version = 1)
    public void showAuthForm(JSONArray args) {
        if (AppActivity.instance.getResources().getBoolean(R.bool.usingAppAccounts)) {
            TopmostFragments.show(Bitrix24AccountsFragment.class);

            AppActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppActivity.instance.getSupportActionBar().hide();
                    AppActivity.instance.drawerController.closeSliders();
                    AppActivity.instance.drawerController.lockDrawers();
                }
            });
        }
    }

    /**
     * Hands the raw first argument to the system as an ACTION_VIEW intent; an empty string does
     * nothing.
     */
    @JsAPI(version = 1)
    public void openUrl(JSONArray args) throws JSONException {
        String url = args.getString(0);

        if (url.length() > 0) {
            Uri uri = Uri.parse(url);
            Intent openlink = new Intent(Intent.ACTION_VIEW, uri);
            cordova.getActivity().startActivity(openlink);
        }
    }

    /**
     * Gives native code the shared bus to register subscribers for JsCustomEvent posts.
     */
    public static EventBus getJsEventbus() {
        return JS_EVENTBUS;
    }

    /**
     * Broadcasts a named event to web views as a BX.onCustomEvent script and then to native
     * subscribers on the bus. params defaults to "{}". Both steps run in that order on the UI
     * thread.
     */
    @JsAPI(version = 1)
    public void onCustomEvent(JSONArray args) throws JSONException {
        final AppActivity activity = (AppActivity) cordova.getActivity();
        final JSONObject json = new JSONObject(args.getString(0));

        if (activity != null && json.has("eventName")) {
            final String eventName = json.optString("eventName");
            final String eventParameters = json.has("params")
                ? json.optString("params")
                : "{}";

            LOG.d("BitrixMobile.onCustomEvent", json.optString("eventName") + " = " + eventParameters);
            final String eventScript = customEventScript(eventName, eventParameters);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Passes this caller's URL to sendJSAllWebView; onCustomEventAll passes ""
                    // instead when all is true.
                    activity.drawerController.getFragments().sendJSAllWebView(webView.getUrl(), eventScript);

                    JS_EVENTBUS.post(new JsCustomEvent(eventName, eventParameters));
                }
            });
        }
    }

    /**
     * Asks another page to hand over a variable: a generated code is sent with the variable name
     * to the left drawer's page or to the page on top, and the code is recorded with this WebView
     * and callback so the reply can be routed back here.
     */
    @JsAPI(version = 1)
    public void getVar(JSONArray args) throws JSONException {
        JSONObject json = new JSONObject(args.getString(0));
        String code = Utils.generateString();

        if (json.has("var") && json.has("callback")) {
            String js = String.format("app. passVar('%s', '%s')", json.getString("var"), code);

            if (json.has("from")) {
                if (json.getString("from").equals("left")) {
                    AppActivity.instance.drawerController.getLeft().getWeb().sendJavascript(js);
                } else if (json.get("from").equals("current")) {
                    Fragment fragment = AppActivity.instance.getNavigator().getCurrentPage();

                    if (fragment != null && (fragment instanceof WebViewFragment)) {
                        WebViewFragment webViewFragment = (WebViewFragment) fragment;
                        webViewFragment.getWeb().sendJavascript(js);
                    }
                }

                // The code is recorded whenever "from" is present, even for a value other than
                // left or current, where no script is sent.
                AppActivity.instance.mPassVarConroller.getPassVarMap().put(code,
                        new PassVarConroller.VarMap((WebView) webView, json.getString("callback")));
            }
        }
    }

    /**
     * Opens the left drawer through openLeft.
     */
    @JsAPI(version = 1)
    @Deprecated
    public void openMenu(JSONArray args) {
        openLeft(args);
    }

    /**
     * Opens a page through loadPageBlank with "modal" forced on in a copied argument array.
     */
    @JsAPI(version = 1)
    public void showModalDialog(JSONArray args) throws JSONException, MalformedURLException,
            URISyntaxException, UnsupportedEncodingException {
        JSONObject json = new JSONObject(args.getString(0));
        json.put("modal", true);

        JSONArray newArgs = new JSONArray();
        newArgs.put(json);

        loadPageBlank(newArgs);
    }

    /**
     * Closes the current page and any after it, by passing {"drop":"YES"} to closeController.
     */
    @JsAPI(version = 1)
    public void closeModalDialog(JSONArray args) throws JSONException {
        JSONArray params = new JSONArray();
        params.put(0, new JSONObject("{\"drop\":\"YES\"}"));
        closeController(params);
    }

    /**
     * "empty" or a JSON object without drop, or with a drop other than exactly "YES", goes back
     * one page; drop "YES" removes the current page and all pages after it.
     */
    @JsAPI(version = 1)
    public void closeController(JSONArray args) throws JSONException {
        AppActivity activity = (AppActivity) cordova.getActivity();

        if ((args.length() > 0) && args.getString(0).equalsIgnoreCase("empty")) {
            activity.getNavigator().switchToPreviousPage();
        } else {
            JSONObject json = new JSONObject(args.getString(0));

            if (json.has("drop")) {
                if (json.getString("drop").equals("YES")) {
                    activity.getNavigator().removeCurrentAndSubsequentPages();
                } else {
                    activity.getNavigator().switchToPreviousPage();
                }
            } else {
                activity.getNavigator().switchToPreviousPage();
            }
        }
    }

    /**
     * Builds one view per key of the JSON object and stores it as the calling page's left or right
     * button; a later button for the same side replaces the earlier one. The action bar is updated
     * only when that page is on top.
     */
    @JsAPI(version = 1)
    public void addButtons(JSONArray args) throws Exception {
        final AppActivity activity = (AppActivity) cordova.getActivity();
        final WebViewFragment callerPage = getParentFragment();
        final JSONObject buttonsJson = new JSONObject(args.getString(0));

        for (int buttonIndex = 0; buttonIndex < buttonsJson.names().length(); ++buttonIndex) {
            String buttonName = buttonsJson.names().getString(buttonIndex);
            ButtonSetting buttonSettings = new ButtonSetting(buttonsJson.getJSONObject(buttonName));

            View buttonView = buttonFactory.getButtonFromSettings(buttonSettings);
            buttonView.setOnClickListener(createJsButtonHandler(buttonSettings, callerPage));

            if (buttonSettings.position == ButtonSetting.Position.LEFT)
                callerPage.getButtons().setLeft(buttonView);
            else
                callerPage.getButtons().setRight(buttonView);
        }

        if (callerPage == activity.getNavigator().getCurrentPage())
            activity.mActionBarController.addButtons(callerPage);
    }

    /**
     * A JS callback takes priority and clears the view's selected state; otherwise the only
     * recognized action is "DISMISS", which closes the current page and those after it.
     */
    public static View.OnClickListener createJsButtonHandler(final ButtonSetting buttonSettings, final WebViewFragment buttonParentWebPage) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonSettings.jsCallback != null) {
                    buttonParentWebPage.executeCallback(buttonSettings.jsCallback, null);
                    view.setSelected(false);
                }
                else if (buttonSettings.action != null) {
                    if (buttonSettings.action.equals("DISMISS"))
                        AppActivity.instance.getNavigator().removeCurrentAndSubsequentPages();
                }
            }
        };
    }

    /**
     * Closes the drawers.
     */
    @JsAPI(version = 1)
    public void openContent(JSONArray args) {
        ((AppActivity) cordova.getActivity()).drawerController.closeSliders();
    }

    @JsAPI(version = 1)
    public void closeMenu(JSONArray args) {
    }

    @JsAPI(version = 1)
    @Deprecated
    public void loadPage(JSONArray args) throws JSONException, MalformedURLException,
        URISyntaxException, UnsupportedEncodingException {
        loadPageStart(args);
    }

    @JsAPI(version = 1)
    public void setPageID(JSONArray args) {
    }

    @JsAPI(version = 1)
    @Deprecated
    public void openNewPage(JSONArray args) throws JSONException, MalformedURLException,
        URISyntaxException, UnsupportedEncodingException {
        loadPageBlank(args);
    }

    @JsAPI(version = 1)
    public void loadMenu(JSONArray args) throws JSONException {
    }

    /**
     * Opens a table page the same way as openBXTable.
     */
    @JsAPI(version = 1)
    public void openTable(JSONArray args) throws JSONException, URISyntaxException, IOException {
        openBXTableImpl(args, null);
    }

    /**
     * Forces the table to root, alphabet-indexed and not out-of-section, and writes the settings
     * back into args before opening it, so the caller's array is changed.
     */
    @JsAPI(version = 1)
    public void openUserList(JSONArray args) throws JSONException,
            URISyntaxException, IOException {
        JSONObject json = new JSONObject(args.getString(0));
        json.put("isroot", "YES");
        json.put("alphabet_index", "YES");
        json.put("outsection", "NO");

        args.put(0, json.toString());
        openBXTableImpl(args, null);
    }

    /**
     * Opens a ListFragment built from TableSettings. The activity comes from cordova; if getting
     * it throws, for example when cordova is not set, currentActivity is used, and nothing happens
     * when both are missing.
     */
    public void openBXTableImpl(JSONArray args, AppActivity currentActivity) throws JSONException {
        AppActivity activityToUse;
        try {
            activityToUse = (AppActivity) cordova.getActivity();
        } catch (Exception e) {
            activityToUse = currentActivity;
        }

        if (activityToUse != null) {
            final AppActivity activity = activityToUse;
            JSONObject json = new JSONObject(args.getString(0));
            boolean isModal = false;

            final String modal = json.optString("modal");

            // Modal only when "modal" equals "YES" ignoring case.
            if (modal != null && modal.equalsIgnoreCase("YES")) {
                isModal = true;
            }

            final TableSettings tSettings = new TableSettings(json);
            final Bundle fragmentParams = new Bundle();
            activity.drawerController.closeSliders();
            final boolean useBx24ModernStyle = Utils.jsonYesNoToBoolean(json.optString("bx24ModernStyle"));

            // A root table replaces the whole page stack; a nested one is added on top and marked
            // to hide informers.
            if (tSettings.isRoot()) {
                activity.getNavigator().clear();
            } else
                fragmentParams.putBoolean("isHideInformers", true);

            final boolean isModalFinal = isModal;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ListFragment list = new ListFragment();
                    list.setBx24ModernStyleFlag(useBx24ModernStyle);
                    list.setSettings(tSettings);
                    list.setIsModal(isModalFinal);
                    list.setTitle(tSettings.getTitle());

                    // Single-select mark mode sends the clicked item to the JS callback, whose id
                    // is parsed from the callback setting as an integer.
                    if (tSettings.isMarkMode() && !tSettings.isMultiple()) {
                        int callbackId = Integer.valueOf(tSettings.getJsCallBack());
                        list.setOnItemClickListener(createItemClickListener(webView, callbackId));
                    }

                    fragmentParams.putString("type", ListFragment.Type.Web.toString());
                    fragmentParams.putString("url", tSettings.getUrl());
                    list.setArguments(fragmentParams);

                    // The right button gets a JS-callback button when settings give a button
                    // outside mark mode, or when multiple selection is on.
                    if ((tSettings.getButton() != null && !tSettings.isMarkMode()) || tSettings.isMultiple()) {
                        final ButtonSetting buttonSettings = new ButtonSetting(tSettings.getButton());
                        list.getButtons().setRight(list.createJsCallbackButton(buttonSettings));
                    }

                    activity.mActionBarController.setTitle(list.getTitle());

                    // The table keeps the calling page's fragment as its parent when a WebView is
                    // present.
                    if (webView != null)
                        list.setParent((WebViewFragment) ((WebView) webView).getParentFragment());

                    activity.getNavigator().addPage(list);
                }
            });
        }
    }

    /**
     * Like openBXTableImpl but forced into single-select mark mode with the caller's click
     * listener. That makes the JS-button condition false, so the right button is always the page
     * close button. The title comes from "NAME" when present.
     */
    public void openBXTableHackedForFileSelection(JSONArray args, AppActivity currentActivity, final ListMultipleAdapter.OnItemClickListener listener) throws JSONException {
        AppActivity activityToUse;
        try {
            activityToUse = (AppActivity) cordova.getActivity();
        } catch (Exception e) {
            activityToUse = currentActivity;
        }

        if (activityToUse != null) {
            final AppActivity activity = activityToUse;
            final JSONObject json = new JSONObject(args.getString(0));
            boolean isModal = false;

            final String modal = json.optString("modal");

            if (modal != null && modal.equalsIgnoreCase("YES")) {
                isModal = true;
            }

            final TableSettings tSettings = new TableSettings(json);
            tSettings.setMarkmode(true);
            tSettings.setMultiple(false);

            final Bundle fragmentParams = new Bundle();
            activity.drawerController.closeSliders();
            final boolean useBx24ModernStyle = Utils.jsonYesNoToBoolean(json.optString("bx24ModernStyle"));

            if (tSettings.isRoot()) {
                activity.getNavigator().clear();
            } else
                fragmentParams.putBoolean("isHideInformers", true);

            final boolean isModalFinal = isModal;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ListFragment list = new ListFragment();
                    list.setBx24ModernStyleFlag(useBx24ModernStyle);
                    list.setSettings(tSettings);
                    list.setIsModal(isModalFinal);
                    list.setTitle(json.optString("NAME", tSettings.getTitle()));
                    list.setOnItemClickListener(listener);
                    fragmentParams.putString("type", ListFragment.Type.Web.toString());
                    fragmentParams.putString("url", tSettings.getUrl());

                    list.setArguments(fragmentParams);

                    if ((tSettings.getButton() != null && !tSettings.isMarkMode()) || tSettings.isMultiple()) {
                        final ButtonSetting buttonSettings = new ButtonSetting(tSettings.getButton());
                        list.getButtons().setRight(list.createJsCallbackButton(buttonSettings));
                    }

                    activity.mActionBarController.setTitle(list.getTitle());

                    if (webView != null)
                        list.setParent((WebViewFragment) ((WebView) webView).getParentFragment());

                    list.getButtons().setRight(Buttons.with(activity).createPageCloseButton());
                    activity.getNavigator().addPage(list);
                }
            });
        }
    }

    /**
     * On click sends the item to the callback as a map from its category to a one-item list, e.g.
     * category "users" with data {"id":"5"} gives {"users":[{"id":"5"}]}, then closes the top
     * page.
     */
    private ListMultipleAdapter.OnItemClickListener createItemClickListener(final CordovaWebView webView, final int jsCallbackId) {
        return item -> {
            WebUtils.executeBxCallback(webView, "app", jsCallbackId, new HashMap() {{
                put(item.category, new LinkedList() {{
                    add(new JSONDeserializer().deserialize(item.data.toString()));
                }});
            }});

            AppActivity.instance.getNavigator().removeTopPage();
        };
    }

    @JsAPI(version = 1)
    public void addUserListButton(JSONArray args) {
    }

    /**
     * Configures pull-to-refresh on the WebView's fragment. All four of enable, pulltext, downtext
     * and loadtext must be present or nothing changes; enable is on only for "YES" ignoring case,
     * and callback and action default to "".
     */
    @JsAPI(version = 1)
    public void pullDown(JSONArray args) throws JSONException, MalformedURLException {
        if (args.length() > 0) {
            JSONObject json = new JSONObject(args.getString(0));
            Fragment fr = ((WebView) webView).getParentFragment();

            if (fr != null && (fr instanceof WebViewFragment)) {
                WebViewFragment bxweb = (WebViewFragment) fr;

                String action = "";
                String callback = "";

                if (json.has("action")) {
                    action = json.getString("action");
                }

                if (json.has("callback")) {
                    callback = json.getString("callback");
                }

                if (json.has("enable") && json.has("pulltext") && json.has("downtext") && json.has("loadtext")) {
                    bxweb.setPullSettings(json.getString("enable").equalsIgnoreCase("YES"), json.optString("pulltext", ""),
                            json.optString("downtext", ""), json.optString("loadtext", ""), callback, action);
                }
            }
        }
    }

    /**
     * Ends refreshing after a fixed 2000 ms delay on the main looper.
     */
    @JsAPI(version = 1)
    public void pullDownLoadingStop(JSONArray args) {
        final WebViewFragment fragment = getParentFragment();

        if (fragment != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    fragment.onRefreshComplete();
                }
            }, 2000);
        }
    }

    /**
     * Finds the fragment through the drawer's fragment list rather than the navigator and calls
     * enableScroll(false) on it.
     */
    @JsAPI(version = 1)
    public void enableScroll(JSONArray args) throws JSONException {
        WebViewFragment fragment = AppActivity.instance.drawerController.getFragments().getForWebView((WebView) webView);
        if (fragment != null) {
            fragment.enableScroll(false);
        }
    }

    /**
     * Turns on keyboard capture for the fragment that owns this WebView, if any.
     */
    @JsAPI(version = 1)
    public void enableCaptureKeyboard(JSONArray args) throws JSONException {
        WebViewFragment fragment = AppActivity.instance.getNavigator().findWebFragment(webView);
        if (fragment != null) {
            fragment.setEnableCaptureKeyboard(true);
        }
    }

    @JsAPI(version = 1)
    public void enableLoadingScreen(JSONArray args) {
    }

    /**
     * Shows the progress view of the calling page's fragment.
     */
    @JsAPI(version = 1)
    public void showLoadingScreen(JSONArray args) {
        WebViewFragment fragment = getParentFragment();
        fragment.showProgress();
    }

    /**
     * Hides the progress view of the calling page's fragment.
     */
    @JsAPI(version = 1)
    public void hideLoadingScreen(JSONArray args) {
        WebViewFragment fragment = getParentFragment();
        fragment.hideProgress();
    }

    /**
     * Any first argument other than "NO" shows the action bar; the change is posted to the UI
     * thread.
     */
    @JsAPI(version = 1)
    public void visibleNavigationBar(JSONArray args) {
        boolean show = !args.opt(0).equals("NO");
        AppActivity activity = (AppActivity) cordova.getActivity();

        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    AppActivity.instance.getSupportActionBar().show();
                } else {
                    AppActivity.instance.getSupportActionBar().hide();
                }
            }
        });
    }

    /**
     * Only "YES" shows the bottom panel, and only when the calling page is on top.
     */
    @JsAPI(version = 1)
    public void visibleToolBar(JSONArray args) throws JSONException {
        boolean show = args.opt(0).equals("YES");

        WebViewFragment webFragment = getParentFragment();
        Fragment current = AppActivity.instance.getNavigator().getCurrentPage();

        if (current == webFragment)
            webFragment.setBottomPanelVisibility(show);
    }

    /**
     * Same drawer steps as enableLeft, but only when exactly one argument is given.
     */
    @JsAPI(version = 1)
    public void enableSliderMenu(JSONArray args) throws JSONException {
        if (args.length() == 1) {
            AppActivity activity = (AppActivity) cordova.getActivity();

            if (args.getString(0).equals("YES")) {
                activity.drawerController.setUserLockLeftDrawer(false);
            } else if (args.getString(0).equals("NO")) {
                activity.drawerController.setUserLockLeftDrawer(true);
            }

            activity.drawerController.setAppLockLeftDrawer(false);
            activity.drawerController.unlockLeftDrawer(args.getString(0).equals("YES"));
        }
    }

    /**
     * Sets badges on the two top fragments: index 0 takes messages and index 1 notifications. Any
     * other fragment count leaves both unchanged.
     */
    @JsAPI(version = 1)
    public void setCounters(JSONArray args) throws JSONException {
        JSONObject json = new JSONObject(args.getString(0));
        ArrayList<Fragment> fragments = AppActivity.instance.drawerController.getFragments().getForType(Fragments.ItemType.TOP);

        if (fragments.size() == 2) {
            if (json.has("messages")) {
                ((ButtonPopupFragment) fragments.get(0)).setBadge(json.getInt("messages"));
            }

            if (json.has("notifications")) {
                ((ButtonPopupFragment) fragments.get(1)).setBadge(json.getInt("notifications"));
            }
        }
    }

    @JsAPI(version = 1)
    public void setBadge(JSONArray args) throws JSONException {
    }

    /**
     * Reloads the messages page, index 0, or the notifications page, index 1, of the two top
     * fragments on the UI thread; other page names or fragment counts do nothing.
     */
    @JsAPI(version = 1)
    public void refreshPanelPage(JSONArray args) throws JSONException {
        final JSONObject json = new JSONObject(args.getString(0));

        if (json != null && json.has("page")) {
            final ArrayList<Fragment> fragments = AppActivity.instance.drawerController.getFragments().getForType(Fragments.ItemType.TOP);

            if (fragments.size() == 2) {
                AppActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            WebViewFragment fragment = null;

                            if (json.getString("page").equals("messages")) {
                                fragment = (WebViewFragment) fragments.get(0);
                            } else if (json.getString("page").equals("notifications")) {
                                fragment = (WebViewFragment) fragments.get(1);
                            }

                            if (fragment != null) {
                                WebView webView = fragment.getWeb();

                                if (webView != null) {
                                    webView.reload();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Passes both page URLs to the action bar on the UI thread, only when the useInformers
     * resource is true and both keys are present.
     */
    @JsAPI(version = 1)
    public void setPanelPages(JSONArray args) throws JSONException {
        if (AppActivity.instance.getResources().getBoolean(R.bool.useInformers)) {
            final JSONObject json = new JSONObject(args.getString(0));

            if (json.has("messages_page") && json.has("notifications_page")) {
                AppActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppActivity.instance.mActionBarController.setNotificationUrl(json.optString("messages_page"), json.optString("notifications_page"));
                    }
                });
            }
        }
    }

    /**
     * Sends the stored token in double quotes to the callback; with no token or no callback
     * nothing is sent.
     */
    @JsAPI(version = 1)
    public void getToken(JSONArray arguments) throws JSONException {
        JSONObject json = new JSONObject(arguments.getString(0));
        AppActivity activity = (AppActivity) cordova.getActivity();
        String token = activity.mPref.getGoogleToken();

        if (json.has("callback") && token != null) {
            final String callJS = String.format("window.app.CallBackExecute(%s,\"%s\");", json.get("callback").toString(),
                    token);

            webView.sendJavascript(callJS);
        }
    }

    /**
     * Logs in against a server and reports the result to every registered web view. It queues this
     * WebView's success and failure callbacks and registers it as an observer; only the first call
     * starts a request while isAlreadyAuthBegun is set, so later callers share that result.
     */
    @JsAPI(version = 1)
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void BasicAuth(JSONArray args) throws Exception {
        String login = null;
        String password = null;
        JSONObject json = null;

        // The argument may be a JSON object or an array whose first element is the object; the
        // object form is tried first.
        try {
            json = new JSONObject(args.getString(0));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (json == null) {
            json = new JSONArray(args.getString(0)).getJSONObject(0);
        }

        if (json.has("success")) {
            ((WebView) webView).arSuccessAuthCallback.add(json.optString("success"));
        }

        if (json.has("failture")) {
            ((WebView) webView).arFailAuthCallback.add(json.optString("failture"));
        }

        AppActivity.instance.registerAuthObserver((WebView) webView);

        if (!AppActivity.instance.isAlreadyAuthBegun) {
            AppActivity.instance.onAuthStart();
            AppActivity.instance.isAlreadyAuthBegun = true;

            try {
                URL requestUrl;
                URL serverUrl;
                String checkoutUrlPath;

                // With authData the server, check path and credentials come from the page;
                // check_url is a format template filled with the language and API_VERSION. Without
                // authData everything comes from stored preferences and the stored account.
                if (json.has("authData")) {
                    JSONObject authData = json.getJSONObject("authData");

                    String server = authData.getString("server");
                    checkoutUrlPath = json.optString("check_url", null);
                    if (checkoutUrlPath != null)
                        checkoutUrlPath = String.format(checkoutUrlPath,
                                AppActivity.instance.mPref.getBitrixMobileLanguage(),
                                API_VERSION);

                    serverUrl = Utils.makeValidUrl(server);

                    if (checkoutUrlPath != null)
                        requestUrl = new URL(serverUrl, checkoutUrlPath);
                    else
                        requestUrl = serverUrl;

                    if (authData.has("username"))
                        login = authData.optString("username");
                    if (authData.has("password"))
                        password = authData.optString("password");
                } else {
                    checkoutUrlPath = AppActivity.instance.mPref.getCheckUrl();
                    requestUrl = new URL(AppActivity.instance.mPref.getServer(), checkoutUrlPath);
                    serverUrl = Utils.makeValidUrl(AppActivity.instance.mPref.getServer().toString());

                    UserAccount account = AccountStorage.fromPreferences();

                    // Without a stored account the request goes out with empty login and password.
                    if (account != null)
                        login = account.login;
                    else
                        login = "";

                    if (account != null)
                        password = account.password;
                    else
                        password = "";
                }

                Authorization.Response authResponse = Authorization.request(requestUrl, login, password,
                                                                            Authorization.Cookie.USE);

                // Only an address the page gave without a scheme is tried again over http, as the
                // login form does; an https address is never resent in plain text.
                boolean isShouldTryWithHttp = authResponse.responseStatus != RequestState.Success &&
                                              authResponse.responseStatus != RequestState.StatusFail &&
                                              !requestUrl.getProtocol().equals("http") &&
                                              json.has("authData") && !Utils.urlHasScheme(json.getJSONObject("authData").getString("server"));

                if (isShouldTryWithHttp) {
                    authResponse = Authorization.request(Utils.setUrlProtocol(requestUrl, "http"),
                                                         login,
                                                         password,
                                                         Authorization.Cookie.USE);
                }

                // Success stores a new account with the authorization data and notifies all
                // observers with the response body.
                if (authResponse.responseStatus == RequestState.Success) {
                    UserAccount account = new UserAccount(serverUrl, login, password);
                    account.storeAuthorization(authResponse);
                    Authorization.saveData(account, checkoutUrlPath, authResponse);

                    AppActivity.instance.notifyAuthAllSuccess(authResponse.responseBody);
                } else {
                    // Failure maps NoConnection to "unreach_internet", NotPortal to "unreach_host"
                    // and every other state to "failed".
                    RequestState responseStatus = authResponse.responseStatus;
                    String statusData = String.format("{\"status\":\"%s\"}", responseStatus == RequestState.NoConnection ? "unreach_internet" :
                                                                (responseStatus == RequestState.NotPortal ? "unreach_host" : "failed"));

                    AppActivity.instance.notifyAuthAllFail(statusData);
                }
            } finally {
                // The in-progress flag is reset in finally, so a failed request does not block
                // later logins.
                AppActivity.instance.isAlreadyAuthBegun = false;
                AppActivity.instance.onAuthFinish();
            }
            // Set only when no exception escapes the request block.
            AppActivity.instance.mPref.setAutoAuth(true);
        }
    }

    /**
     * "status":"success" ignoring case gives Success; otherwise the "_status" value, expected to
     * be a RequestState, selects StatusFail, NoConnection or NotPortal, and anything else gives
     * None.
     */
    private RequestState getResultHandler(JSONObject object) {
        RequestState state;
        if (object.optString("status").equalsIgnoreCase("success")) {
            state = RequestState.Success;
        } else {
            final RequestState opStatus = (RequestState) object.opt("_status");

            if (opStatus == RequestState.StatusFail)
                state = RequestState.StatusFail;
            else if (opStatus == RequestState.NoConnection)
                state = RequestState.NoConnection;
            else if (opStatus == RequestState.NotPortal)
                state = RequestState.NotPortal;
            else
                state = RequestState.None;
        }

        return state;
    }

    /**
     * Sends a parameterless event through onCustomEventAll; the "" params become an empty argument
     * list. A null or empty event name is ignored.
     */
    public void convertToBXEvent(boolean all, String event) throws JSONException {
        if (event != null && event.length() > 0) {
            JSONObject json = new JSONObject();
            json.put("eventName", event);
            json.put("params", "");
            onCustomEventAll(all, new JSONArray().put(json));
        }
    }

    /**
     * Sends the event script to web views synchronously on the calling thread, with "" as URL when
     * all is true and this WebView's URL otherwise; unlike onCustomEvent it posts nothing to the
     * event bus.
     */
    public void onCustomEventAll(boolean all, JSONArray args) throws JSONException {
        final AppActivity activity = (AppActivity) cordova.getActivity();
        final JSONObject json = new JSONObject(args.getString(0));

        if (activity != null && json.has("eventName")) {
            String params = "{}";
            if (json.has("params")) {
                params = json.getString("params");
            }

            LOG.d("BitrixMobile.onCustomEvent", json.getString("eventName") + " = " + params);
            activity.drawerController.getFragments().sendJSAllWebView(all ? "" : this.webView.getUrl(),
                    customEventScript(json.getString("eventName"), params));
        }
    }

    /**
     * Wraps params in brackets to make the argument list and quotes the name, so "x" with {"a":1}
     * becomes BX.onCustomEvent("x", [{"a":1}]). Params text that is not valid JSON throws
     * JSONException.
     */
    private static String customEventScript(String eventName, String params) throws JSONException {
        JSONArray parameters = new JSONArray("[" + params + "]");
        return String.format("BX.onCustomEvent(%s, %s);", JSONObject.quote(eventName), parameters.toString());
    }

    /**
     * Returns whatever SlidingPanel.get gives for the calling page's fragment.
     */
    private SlidingPanel getCurrentSlidingPanel() {
        return SlidingPanel.get(getParentFragment());
    }

    /**
     * Assumes webView is the app's WebView subclass and its parent fragment a WebViewFragment;
     * otherwise the casts throw ClassCastException.
     */
    private WebViewFragment getParentFragment() {
        return (WebViewFragment) ((WebView) webView).getParentFragment();
    }

    /**
     * Writes the same message to both the general and the failure logger.
     */
    private void notImplemented(String functionName) {
        String message = String.format("ACTION NOT IMPLEMENTED: %s", functionName);
        logger.log("%s", message);
        failLogger.log("%s", message);
    }
}
