package com.midavel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.AuthActivity;
import com.midavel.android.barcodescanner.BarCodeScanner;
import com.midavel.android.classes.JSPageContent;
import com.midavel.android.context.SliderContext;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.web.WebViewFragment;
import com.midavel.portal.PortalServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import roboguice.RoboGuice;

/**
 * What the start and the job tests share: the stand-in portal with its users, the app launched as
 * the launcher does, the main looper settled, the user's steps, and the screen as text and PNG.
 */
public final class AppHarness {
	public static final String LOGIN = "user", PASSWORD = "secret";
	/**
	 * The activity launched last; launch() closes it before the next one.
	 */
	private static ActivityController<AuthActivity> launched;

	private AppHarness() {
	}

	/**
	 * The stand-in portal on the given port (0: any free one): a plain user, a captcha user, an OTP
	 * user; the plain user's social accounts are the ones the stand-in SDKs sign in by default.
	 */
	public static PortalServer portal(int port) throws IOException {
		return portal(port, false);
	}

	/** As portal(port), on https with a self-signed certificate when asked. */
	public static PortalServer portal(int port, boolean https) throws IOException {
		PortalServer portal = new PortalServer(RuntimeEnvironment.getApplication().getString(R.string.checkout_url_path));
		// The two flags follow the users' roles in order, captcha then OTP; socialToken ties each
		// provider's token to LOGIN.
		return (https ? portal.https() : portal)
				.user(LOGIN, PASSWORD, false, false).user("captcha", PASSWORD, true, false)
				.user("otp", PASSWORD, false, true).socialToken("Facebook", "portal-fb-app-email", LOGIN)
				.socialToken("VKontakte", "portal-vk-app-email_friends", LOGIN)
				.socialToken("GoogleOAuth", "user_example.com-oauth2_https___www.googleapis.com_auth_userinfo.email", LOGIN).start(port);
	}

	/** Stores the portal's account with the given password as the current one, as a login leaves it. */
	public static void storeCurrentAccount(PortalServer portal, String password) throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		// AccountStorage needs init before addOrUpdate.
		AccountStorage.init(app);
		UserAccount account = new UserAccount(new URL(portal.url()), LOGIN, password);
		AccountStorage.addOrUpdate(account);
		// The current account is kept in the package-named preferences as the account's hashCode;
		// commit writes it before the next step reads it.
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putInt("account", account.hashCode()).commit();
	}

	/**
	 * Launches AuthActivity as a new start of the app's process: the activity launched before in
	 * this test is closed, the application's injector and singletons made anew, the first activity
	 * the instance. Other static fields stay, from earlier tests in the same Robolectric sandbox too:
	 * the auth classes keep the activity that first showed the login form, so a test that uses the
	 * form runs in a sandbox of its own (FirstLoginTest: NATIVE graphics) and from one launch.
	 */
	public static AuthActivity launch() {
		return launch(null);
	}

	/** As launch(), from the given intent (a tapped notification's). */
	public static AuthActivity launch(Intent intent) {
		// Only a launch in this same application is torn down; one left from an earlier test's
		// application is not touched.
		if (launched != null && launched.get().getApplication() == RuntimeEnvironment.getApplication()) {
			launched.pause().stop().destroy();
			RoboGuice.destroyInjector(RuntimeEnvironment.getApplication());
			// A fresh injector and onCreate, as a new process would have.
			RuntimeEnvironment.getApplication().onCreate();
		}
		// Cleared so that step cannot reach the old activity through them before the new one sets
		// them.
		SliderContext.instance = null;
		BitrixMobile.instance = null;
		launched = Robolectric.buildActivity(AuthActivity.class, intent).setup();
		settle(20000);
		return launched.get();
	}

	/**
	 * Runs the main looper (and its clock) alongside the app's threads until the screen shows no
	 * request in progress and has stayed the same for a second, at most for this long. (A page's
	 * own progress stays: Robolectric's web view loads nothing.)
	 */
	public static void settle(long millis) {
		// One-element arrays, so the lambda can update them.
		String[] last = {""};
		long[] since = {0};
		settleUntil(() -> {
			String now = screen().toString();
			// A shown auth progress bar keeps resetting the timer, so settling waits for it to go.
			if (!now.equals(last[0]) || now.contains("authProgress: (progress)")) {
				last[0] = now;
				since[0] = System.currentTimeMillis();
			}
			// Example: the screen last changes at 10.0 s, so settling ends at the first check from
			// 11.0 s on.
			return System.currentTimeMillis() - since[0] >= 1000;
		}, millis);
	}

	/** As settle, but stops as soon as the condition holds; returns whether it does. */
	public static boolean settleUntil(BooleanSupplier done, long millis) {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			// Each round moves the looper's clock 50 ms so posted delays fire, then sleeps 50 ms
			// of real time for the app's threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean())
				return true;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// One last run of whatever is due before the final check.
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}

	/**
	 * One user step, then settle: "type:ID=text", "click:ID or text" (in a list row: the row's item
	 * click), "back", "wait:ms", "launch"
	 * (the app started again), "exec:action=json" (the current page calls the plugin, BitrixMobile
	 * or the one named as "Service.action", as Cordova's bridge does; what the page got back is
	 * printed), "js" (what the page got since), "services" (the due alarms fire, the services the
	 * app started run), "push:title=text=messageParams" (a message reaches the app's GCM service),
	 * "home" (the app goes to the background), "tap" (the newest notification is tapped),
	 * "picture:name" (a picture on the device), "camera" (the camera app takes the picture asked
	 * for), "scanner" (a barcode scanner app is installed), "scan:text" or "scan:cancel" (it answers
	 * the app's scan request), "offline", "online" (the device's network), "cached:url" (in the web
	 * view's application cache), "page:url=body" (the current page loads url and shows body),
	 * "fail:url" (it cannot reach url), "days:n" (n days pass); ID: a view's id name, "ID#N" its
	 * N-th shown match.
	 */
	public static void step(String step) {
		// Split at the first colon only, so values may hold colons, as URLs do.
		String[] kv = step.split(":", 2);
		AuthActivity activity = (AuthActivity) SliderContext.instance;
		if (kv[0].equals("type")) {
			String[] idText = kv[1].split("=", 2);
			TextView field = (TextView) find(idText[0]);
			field.setText(idText[1]);
			if (field instanceof EditText) // the cursor stays after the typed text
				((EditText) field).setSelection(field.length());
		} else if (kv[0].equals("click")) {
			View view = find(kv[1]);
			while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) // a tap reaches the clickable view around a text
				view = (View) view.getParent();
			// A row's own text is not clickable; the list's item click is what a tap on it fires.
			if (!view.isClickable() && view.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) view.getParent();
				int row = list.getPositionForView(view);
				list.performItemClick(view, row, list.getItemIdAtPosition(row));
			} else
				view.performClick();
		} else if (kv[0].equals("back")) {
			// Both halves of a press, as the device sends them.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (kv[0].equals("launch")) {
			launch();
		} else if (kv[0].equals("exec")) {
			String[] actionArgs = kv[1].split("=", 2);
			// The current page must be a WebViewFragment, or the cast throws.
			CordovaWebView web = ((WebViewFragment) activity.getNavigator().getCurrentPage()).getWeb();
			// Drains what was queued before, so the print shows only this call's answer.
			sentToPage(web);
			// Example: "exec:open={"a":1}" calls BitrixMobile's open with [{"a":1}]; "exec:S.a={}"
			// calls plugin S's a.
			String[] plugin = actionArgs[0].contains(".") ? actionArgs[0].split("\\.", 2) : new String[]{"BitrixMobile", actionArgs[0]};
			// The callback id is "start"; the arguments become a one-element JSON array.
			web.pluginManager.exec(plugin[0], plugin[1], "start", "[" + actionArgs[1] + "]");
			settle(20000);
			System.out.println("page got: " + sentToPage(web));
		} else if (kv[0].equals("js")) {
			System.out.println("page got: " + sentToPage(((WebViewFragment) activity.getNavigator().getCurrentPage()).getWeb()));
		} else if (kv[0].equals("services")) {
			runServices();
		} else if (kv[0].equals("push")) {
			String[] message = kv[1].split("=", 3);
			// The third part keeps any further '=' as it is.
			Robolectric.buildIntentService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("contentTitle", message[0])
					.putExtra("contentText", message[1]).putExtra("messageParams", message[2])).create().handleIntent();
		} else if (kv[0].equals("home")) {
			// Paused and stopped but not destroyed, so a later "tap" can bring it back.
			launched.pause().stop();
		} else if (kv[0].equals("tap")) {
			List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
			try {
				// The newest notification is the last in the list; none posted throws.
				posted.get(posted.size() - 1).contentIntent.send();
			} catch (PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
			// The activity the notification started is handed to the launched one as a new intent,
			// which then restarts.
			launched.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).restart().resume();
		} else if (kv[0].equals("picture")) {
			picture(kv[1], 64);
		} else if (kv[0].equals("camera")) {
			shoot(activity);
		} else if (kv[0].equals("scanner")) {
			// Any activity that answers the scan action in the default category counts as an
			// installed scanner.
			ComponentName scanner = new ComponentName("com.google.zxing.client.android", "Scan");
			shadowOf(activity.getPackageManager()).addActivityIfNotPresent(scanner);
			shadowOf(activity.getPackageManager()).addIntentFilterForActivity(scanner,
					new IntentFilter(BarCodeScanner.makeIntent().getAction()) {{ addCategory(Intent.CATEGORY_DEFAULT); }});
		} else if (kv[0].equals("scan")) {
			ShadowActivity.IntentForResult scan;
			while (!BarCodeScanner.makeIntent().getAction().equals((scan = shadowOf(activity).getNextStartedActivityForResult()).intent.getAction()));
			boolean cancel = kv[1].equals("cancel");
			shadowOf(activity).receiveResult(scan.intent, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
					cancel ? null : new Intent().putExtra("SCAN_RESULT", kv[1]).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		} else if (kv[0].equals("offline") || kv[0].equals("online")) {
			// No network info means offline; the broadcast then tells the app's listeners.
			shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(kv[0].equals("offline") ? null
					: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		} else if (kv[0].equals("cached")) {
			cache(kv[1]);
		} else if (kv[0].equals("page") || kv[0].equals("fail")) {
			// The url ends at the last '=', so it may hold '=' but the body may not;
			// "page:u?a=1=<p>x</p>" loads u?a=1.
			String url = kv[0].equals("fail") ? kv[1] : kv[1].substring(0, kv[1].lastIndexOf('='));
			CordovaWebView web = ((WebViewFragment) activity.getNavigator().getCurrentPage()).getWeb();
			WebViewClient client = shadowOf(web).getWebViewClient();
			// The shadow web view loads nothing, so the client's callbacks are played by hand in
			// the order of a real load.
			web.loadUrl(url);
			client.onPageStarted(web, url, null);
			sentToPage(web); // the page's cordova.js takes up the bridge
			if (kv[0].equals("fail"))
				client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
			client.onPageFinished(web, url);
			// The body goes to BitrixPageContent only when the app asked the page for its content.
			if (sentToPage(web).contains("BitrixPageContent.parse("))
				((JSPageContent) shadowOf(web).getJavascriptInterface("BitrixPageContent")).parse(url, kv[1].substring(url.length() + 1));
		} else if (kv[0].equals("days")) {
			// Only the device clock moves; alarms due by then fire on "services".
			ShadowSystemClock.advanceBy(Duration.ofDays(Long.parseLong(kv[1])));
		} else if (!kv[0].equals("wait")) {
			throw new IllegalArgumentException("unknown step: " + step);
		}
		// wait runs the looper for the whole time; every other step settles.
		if (kv[0].equals("wait"))
			settleUntil(() -> false, Long.parseLong(kv[1]));
		else
			settle(20000);
	}

	/** The shown view whose id name or text is the given one: the topmost (last window, last drawn), or with "#N" the N-th shown. */
	public static View find(String idOrText) {
		// Splits only at a '#' followed by nothing but digits: "ok#2" gives ok and 2, "a#b" stays
		// whole.
		String[] nameAt = idOrText.split("#(?=\\d+$)");
		List<View> found = new ArrayList<>();
		for (View root : windows()) {
			for (View view : views(root, true)) {
				String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
				if (nameAt[0].equals(idName(view)) || nameAt[0].equals(text))
					found.add(view);
			}
		}
		if (found.isEmpty())
			throw new IllegalArgumentException("no view shown: " + idOrText);
		// N counts from 1 in window and drawing order; without it the last match, the topmost; an
		// N past the matches throws.
		return found.get(nameAt.length > 1 ? Integer.parseInt(nameAt[1]) - 1 : found.size() - 1);
	}

	/** The shown texts of every window, one line a view (id name: text), and the URLs web views load. */
	public static List<String> screen() {
		List<String> lines = new ArrayList<>();
		for (View root : windows()) {
			for (View view : views(root, false)) {
				String id = idName(view) == null ? "" : idName(view) + ": ";
				// A hidden web view is still listed, to show what it loaded.
				if (!view.isShown() && view instanceof WebView)
					lines.add(id + "web view (hidden) " + shadowOf((WebView) view).getLastLoadedUrl());
				else if (!view.isShown())
					continue;
				else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
					lines.add(id + ((TextView) view).getText());
				else if (view instanceof TextView && ((TextView) view).getHint() != null)
					lines.add(id + "[" + ((TextView) view).getHint() + "]");
				else if (view instanceof WebView)
					lines.add(id + "web view " + shadowOf((WebView) view).getLastLoadedUrl());
				else if (view instanceof ProgressBar)
					lines.add(idName((View) view.getParent()) + ": (progress)");
			}
		}
		return lines;
	}

	/** Draws every window at its place on the screen into a PNG. */
	public static void png(File file) throws IOException {
		List<View> roots = windows();
		// The first window sets the bitmap's size; the others are drawn at their offsets within
		// it.
		View first = roots.get(0);
		Bitmap bitmap = Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View root : roots) {
			int[] at = new int[2];
			root.getLocationOnScreen(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			root.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static List<View> windows() {
		List<View> roots = new ArrayList<>();
		// WindowManagerGlobal's private list of window roots; hidden windows are left out.
		for (View root : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"))
			if (root.isShown())
				roots.add(root);
		return roots;
	}

	private static List<View> views(View view, boolean shownOnly) {
		List<View> views = new ArrayList<>();
		// find skips hidden subtrees; screen walks them to reach hidden web views.
		if (shownOnly && !view.isShown())
			return views;
		views.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				views.addAll(views(((ViewGroup) view).getChildAt(i), shownOnly));
		return views;
	}

	private static String idName(View view) {
		try {
			// A view without an id, or whose id has no resource name, gives null.
			return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The scripts the app sent the page since the last call: its bridge queue, then the last one evaluated. */
	public static String sentToPage(CordovaWebView web) {
		NativeToJsMessageQueue queue = ((CordovaBridge) ReflectionHelpers.getField(web, "bridge")).getMessageQueue();
		// Popping empties the queue, so each call returns only what came since the last.
		queue.setBridgeMode(0);
		return queue.popAndEncode(false) + " | " + shadowOf(web).getLastEvaluatedJavascript();
	}

	/** Fires the app's due alarms and runs the services the app started, as the system would. */
	public static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (alarm.getTriggerAtMs() <= System.currentTimeMillis())
				alarms.fireAlarm(alarm);
		// Runs until no started service is left, so services these start run too.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> service = ReflectionHelpers.loadClass(app.getClassLoader(), started.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(service))
				Robolectric.buildIntentService(service.asSubclass(IntentService.class), started).create().handleIntent();
			else
				Robolectric.buildService(service.asSubclass(Service.class), started).create().startCommand(0, 1);
		}
	}

	/** The web view's HTML5 application cache holds the URL: a resource in a cache of its own group. */
	private static void cache(String url) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(RuntimeEnvironment.getApplication().getCacheDir(), "ApplicationCache.db"), null);
		db.execSQL("CREATE TABLE IF NOT EXISTS CacheGroups (id INTEGER PRIMARY KEY)");
		db.execSQL("CREATE TABLE IF NOT EXISTS Caches (id INTEGER PRIMARY KEY, cacheGroup INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS CacheResources (id INTEGER PRIMARY KEY, url TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS CacheEntries (cache INTEGER, resource INTEGER)");
		db.execSQL("INSERT INTO CacheResources (url) VALUES (?)", new Object[]{url});
		// Group, cache and entry all take the new resource's id, so each URL gets a cache and
		// group of its own.
		db.execSQL("INSERT INTO CacheGroups (id) SELECT max(id) FROM CacheResources");
		db.execSQL("INSERT INTO Caches (id, cacheGroup) SELECT max(id), max(id) FROM CacheResources");
		db.execSQL("INSERT INTO CacheEntries (cache, resource) SELECT max(id), max(id) FROM CacheResources");
		db.close();
	}

	/** The device's media store, empty, and its camera app, as the gallery and the camera plugin find them. */
	public static void deviceMedia() {
		// Under the media store's authority, so the app's content resolver calls reach Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		// A camera app that answers ACTION_IMAGE_CAPTURE.
		camera.activityInfo.packageName = camera.activityInfo.name = "camera";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	/** A picture on the device, width by 48 pixels, listed in its media store. */
	public static File picture(String name, int width) {
		// In the app's external pictures directory.
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
		write(file, width, Bitmap.CompressFormat.PNG);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return file;
	}

	/** The camera app takes a picture where the app's last request asks and returns it. */
	public static void shoot(Activity activity) {
		ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
		// A 64 by 48 JPEG at the path the app gave in EXTRA_OUTPUT.
		write(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 64, Bitmap.CompressFormat.JPEG);
		shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
	}

	private static void write(File file, int width, Bitmap.CompressFormat format) {
		Bitmap bitmap = Bitmap.createBitmap(width, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF000000 | file.getName().hashCode()); // a colour from the name
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 100, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The device's media store (the host has none): the pictures inserted, each row its columns. */
	public static class Media extends ContentProvider {
		private final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// _ID counts from 1, and the returned URI ends in it: the first insert gives uri/1.
			values.put(MediaStore.Images.Media._ID, rows.size() + 1);
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Every row comes back, whatever the selection; a column a row lacks is null.
			for (ContentValues row : rows)
				cursor.addRow(Arrays.stream(projection).map(row::get).toArray());
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/*";
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
