package com.midavel.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.ViewGroup;

import com.googlecode.totallylazy.Option;
import com.midavel.android.auth.Authorization;
import com.midavel.android.auth.OperationProgressFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.net.NetUtils;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.tasks.RetreiveHttpGetJson;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide helpers: portal URLs, resources of the running activity, JSON values, assertions and
 * the app's process-level actions.
 */
public class Utils {

    /**
     * Cookies of the Apache HTTP clients that download files.
     */
    public static final CookieStore COOKIE_STORE = new BasicCookieStore();

    /**
     * Scheme that makeValidUrl adds to an address given without one.
     */
    private static final String DEFAULT_PROTOCOL = "https";
    /**
     * Only a scheme followed by "//" counts, so "host:8080/path" is read as having no scheme and
     * gets the default.
     */
    private static final Pattern URL_SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://");

    /**
     * The portal languages, by the Android language code that selects each.
     */
    private static final Map<String, String> PORTAL_LANGUAGES = new HashMap<String, String>();

    /**
     * The MOBILE_SCREEN_CATEGORY cookie values, by Configuration.SCREENLAYOUT_SIZE_*.
     */
    private static final Map<Integer, String> SCREEN_CATEGORIES = new HashMap<Integer, String>();
    private static final String UNKNOWN_SCREEN_CATEGORY = "undefined";

    static {
        // Keys are lower case, because lookups lower-case the Android code first.
        PORTAL_LANGUAGES.put("en", "en");
        PORTAL_LANGUAGES.put("ru", "ru");
        PORTAL_LANGUAGES.put("de", "de");

        SCREEN_CATEGORIES.put(Configuration.SCREENLAYOUT_SIZE_SMALL, "small");
        SCREEN_CATEGORIES.put(Configuration.SCREENLAYOUT_SIZE_NORMAL, "normal");
        SCREEN_CATEGORIES.put(Configuration.SCREENLAYOUT_SIZE_LARGE, "large");
        SCREEN_CATEGORIES.put(Configuration.SCREENLAYOUT_SIZE_XLARGE, "xlarge");
    }

    /**
     * Shared by all threads; incrementAndGet keeps names distinct without a lock.
     */
    private static final AtomicLong uniqueNameCounter = new AtomicLong();

    // --- URLs ---------------------------------------------------------------------------------

    /**
     * The portal's login (checkout) path, with its query if it has one.
     */
    public static String getCheckoutUrlPath() {
        return getResourceString(R.string.checkout_url_path);
    }

    /**
     * A path starting with "/" replaces the server URL's path; any other is joined to it.
     */
    public static URL appendUrlPath(URL server, String path) {
        String serverPath = server.getPath();
        String file = path.startsWith("/") ? path
                : (serverPath.endsWith("/") ? serverPath : serverPath + "/") + path;
        return newUrl(server.getProtocol(), server.getHost(), server.getPort(), file);
    }

    public static boolean urlHasScheme(String url) {
        // Trims first, so leading spaces don't hide a scheme.
        return URL_SCHEME.matcher(url.trim()).find();
    }

    /**
     * The trimmed address as a URL, with https when it names no scheme; null if it is no URL
     * with a host.
     */
    public static URL makeValidUrl(String url) {
        return makeValidUrl(url, DEFAULT_PROTOCOL);
    }

    public static URL makeValidUrl(String url, String defaultProtocol) {
        String address = url.trim();
        if (!urlHasScheme(address))
            address = defaultProtocol + "://" + address;
        try {
            URL result = new URL(address);
            return result.getHost().isEmpty() ? null : result;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * An absolute (or scheme-relative) address given beside the base URL; null for an empty or
     * relative one, which the caller resolves against the base itself.
     */
    public static URL makeValidUrl(URL base, String url) {
        // Only addresses with a scheme or a leading "//" pass; "//h/x" takes the base's protocol.
        if (url == null || !(urlHasScheme(url) || url.trim().startsWith("//")))
            return null;
        try {
            return new URL(base, url.trim());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static URL setUrlProtocol(URL url, String protocol) {
        return newUrl(protocol, url.getHost(), url.getPort(), url.getFile());
    }

    /**
     * Keeps protocol, host and port.
     */
    public static URL removeUrlPath(URL url) {
        // User info, query and fragment go as well.
        return newUrl(url.getProtocol(), url.getHost(), url.getPort(), "");
    }

    /**
     * The port formatted, for a port given that is not the protocol's default; else "".
     */
    public static String formatPortIfNotDefault(URL url, String format) {
        int port = url.getPort();
        return port != -1 && port != url.getDefaultPort() ? String.format(format, port) : "";
    }

    /**
     * Percent-encodes the characters of the URL that may not stand in a URI as they are.
     */
    public static String encodeURL(String url) throws MalformedURLException, URISyntaxException, UnsupportedEncodingException {
        URL parsed = new URL(url);
        // The multi-argument URI constructor quotes illegal characters and always quotes '%', so
        // "a b" becomes "a%20b" but an existing "%20" becomes "%2520". Pass addresses that are not
        // yet encoded. toASCIIString also encodes non-ASCII characters.
        return new URI(parsed.getProtocol(), parsed.getUserInfo(), parsed.getHost(), parsed.getPort(),
                parsed.getPath(), parsed.getQuery(), parsed.getRef()).toASCIIString();
    }

    private static URL newUrl(String protocol, String host, int port, String file) {
        try {
            return new URL(protocol, host, port, file);
        } catch (MalformedURLException e) {
            // An unknown protocol surfaces as an unchecked exception, so callers need no throws
            // clause.
            throw new IllegalArgumentException(e);
        }
    }

    // --- resources and views of the running activity ------------------------------------------

    public static String getResourceString(int id) {
        // Needs AppActivity.instance to be set; the same holds for the other resource helpers
        // below.
        return AppActivity.instance.getResources().getString(id);
    }

    public static int getResourceInteger(int id) {
        return AppActivity.instance.getResources().getInteger(id);
    }

    public static boolean getResourceBoolean(int id) {
        return AppActivity.instance.getResources().getBoolean(id);
    }

    /**
     * 0 when there is no drawable of that name.
     */
    public static int getIconResource(String iconName) {
        Context context = AppActivity.instance;
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    /**
     * The container above all of the activity's content, for overlays.
     */
    public static ViewGroup getAppTopMostViewGroup() {
        // Null if the current layout has no rootContainer.
        return (ViewGroup) AppActivity.instance.findViewById(R.id.rootContainer);
    }

    public static void showOperationProgress() {
        Bundle args = new Bundle();
        args.putString(OperationProgressFragment.ARGS_MESSAGE, "");
        TopmostFragments.show(OperationProgressFragment.class, args);
    }

    public static void hideOperationProgress() {
        TopmostFragments.hide(OperationProgressFragment.class);
    }

    /**
     * The largest text size at which the text is as wide as widthPx at most, and no larger than
     * widthPx.
     */
    public static float getSizeFitText(String text, int widthPx) {
        Paint paint = new Paint();
        // Text width grows linearly with size, so one measurement at size widthPx gives the
        // fitting size. Text 200 px wide at size 100 fits width 100 at 100 * 100 / 200 = 50.
        paint.setTextSize(widthPx);
        float width = paint.measureText(text);
        // widthPx * widthPx is int arithmetic, so widthPx must stay below 46341 or the product
        // overflows before the division.
        return width > widthPx ? widthPx * widthPx / width : widthPx;
    }

    public static String getCookieValueForScreenSizeConfiguration(int screenLayoutSize) {
        // Sizes missing from the table, such as SCREENLAYOUT_SIZE_UNDEFINED, give "undefined".
        String category = SCREEN_CATEGORIES.get(screenLayoutSize);
        return category != null ? category : UNKNOWN_SCREEN_CATEGORY;
    }

    // --- JSON and values ----------------------------------------------------------------------

    /**
     * "yes" or "true" in any case; anything else, null too, is false.
     */
    public static boolean jsonYesNoToBoolean(String value) {
        return "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * "#rgb" stands for "#rrggbb"; none() for anything Color.parseColor does not read.
     */
    public static Option<Integer> parseColor(String color) {
        if (color == null)
            return Option.none();
        String value = color.trim();
        // Trimmed first, so " #abc " becomes "#aabbcc". Color names that parseColor knows, such as
        // "red", pass through unchanged.
        if (value.length() == 4 && value.startsWith("#")) {
            StringBuilder expanded = new StringBuilder("#");
            for (int i = 1; i < 4; ++i)
                expanded.append(value.charAt(i)).append(value.charAt(i));
            value = expanded.toString();
        }
        try {
            return Option.some(Color.parseColor(value));
        } catch (IllegalArgumentException e) {
            return Option.none();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] jsonArrayToNative(Class<T> elementClass, JSONArray array) throws JSONException {
        // Array.newInstance creates a real T[], so the unchecked cast holds at run time.
        T[] result = (T[]) Array.newInstance(elementClass, array.length());
        for (int i = 0; i < array.length(); ++i)
            result[i] = elementClass.cast(elementClass == String.class ? array.getString(i) : array.get(i));
        return result;
    }

    public static JSONObject getJSONFromUrl(RetreiveHttpGetJson.RequestType type, String url) throws Exception {
        HttpURLConnection connection = NetUtils.setupUrlConnection(new URL(url));
        // The method must be set before getInputStream, which sends the request. A non-2xx answer
        // makes getInputStream throw. The body must be a single JSON object.
        if (type == RetreiveHttpGetJson.RequestType.Post)
            connection.setRequestMethod("POST");
        InputStream in = connection.getInputStream();
        try {
            return new JSONObject(IOUtils.toString(in, "UTF-8"));
        } finally {
            in.close();
        }
    }

    // --- assertions and names -----------------------------------------------------------------

    public static void assertNotNull(Object object, String name) {
        if (object == null)
            throw new NullPointerException(name);
    }

    public static void assertArgumentNotNull(Object argument, String name) {
        if (argument == null)
            throw new IllegalArgumentException(name + " must not be null");
    }

    /**
     * "null" for null.
     */
    public static String className(Object object) {
        return object != null ? object.getClass().getName() : "null";
    }

    /**
     * Unique within the running app.
     */
    public static String createUniqueName(String prefix) {
        // Starts at 1 and restarts with the process, giving "tab_1", "tab_2" and so on.
        return prefix + "_" + uniqueNameCounter.incrementAndGet();
    }

    /**
     * A random string, unique in practice.
     */
    public static String generateString() {
        // 32 hex digits: the UUID without its four dashes.
        return UUID.randomUUID().toString().replace("-", "");
    }

    // --- the app ------------------------------------------------------------------------------

    /**
     * The portal's code of an Android language; IllegalArgumentException for one the portal does
     * not have.
     */
    public static String languageCodeFromAndroidToBitrixMobile(String androidLanguage) {
        // Locale.US fixes lower-casing whatever the device locale is. Only a bare code such as
        // "en" matches; "en_US" throws. A null argument throws NullPointerException.
        String language = PORTAL_LANGUAGES.get(androidLanguage.toLowerCase(Locale.US));
        if (language == null)
            throw new IllegalArgumentException(String.format("language '%s' is not supported", androidLanguage));
        return language;
    }

    /**
     * Ends the process and starts the app again in a new one, so everything begins anew.
     */
    public static void restartTheApp(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // CLEAR_TASK together with NEW_TASK makes the relaunch start a fresh task instead of
        // returning to the old back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // CANCEL_CURRENT replaces any earlier pending restart with request code 0. Newer Android
        // requires a mutability flag.
        PendingIntent restart = PendingIntent.getActivity(activity, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The alarm is held by the system and fires 100 ms later, after this process is gone.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restart);
        activity.finish();
        // Must come last, after the alarm is set; nothing after this line runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The text to show the user for a failed authorization.
     */
    public static String getAuthorizationResponseMessage(Authorization.Response response) {
        // Any status not named below gets the generic server-response message.
        RequestState status = response.responseStatus;
        if (status == RequestState.NoConnection)
            return getResourceString(R.string.noInternetConnection);
        if (status == RequestState.NotPortal || status == RequestState.UriFormatNotSupported)
            return getResourceString(R.string.errorInvalidServer);
        if (status == RequestState.StatusFail)
            return getResourceString(R.string.auth_error_unknown);
        return getResourceString(R.string.auth_error_unknown_server_response);
    }

    /**
     * Blocks the calling thread while the app is in the background, until the activity resumes.
     */
    public static void freezeThreadWhenInBackgroundAndWakeUpOnResume() {
        // The main thread must not wait here, because the resume that wakes it runs on that
        // thread.
        if (AppActivity.instance.isInFront())
            return;
        Thread thread = Thread.currentThread();
        // Object.wait needs the monitor, so the thread registers and waits while holding its own
        // lock.
        synchronized (thread) {
            AppActivity.wakeUpOnResume(thread);
            try {
                thread.wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns, so the caller goes on even if the app
                // is still in the background.
                thread.interrupt();
            }
        }
    }

    /**
     * Start statistics: the portal offers no address to send them to, so nothing is sent.
     */
    public static void asyncSendStatistic() {
    }
}
