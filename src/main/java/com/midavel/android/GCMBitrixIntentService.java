/*
 * Receives push messages through the GCM library and turns each one into a status-bar notification
 * that opens a configured activity. The constructor writes the sender id and the target activity
 * class into static fields, so every instance shares them and the last one constructed wins. A
 * registration token is handed to the running activity's preferences. A message is shown only when
 * no activity instance exists or the activity is not in front. A static counter gives each
 * notification its own id and pending-intent request code.
 */
package com.midavel.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMBitrixIntentService extends GCMBaseIntentService
{
	protected static final String TAG = "GCMBitrixIntentService";

	public static final String BUNDLE_KEY_APP_WAS_RUNNING = "app_was_running";
	public static final String BUNDLE_KEY_MESSAGE_PARAMS = "messageParams";
	
	public static String SENDER_ID;

	/**
	 * Starts at a random non-negative value and then advances by one per notification, so
	 * successive notifications get distinct ids and do not replace each other.
	 */
	private static int notificationId = (int)(Math.random() * Integer.MAX_VALUE);
	
	/**
	 * Defaults to AppActivity until a constructor call replaces it for all instances.
	 */
	public static Class ActivityClass = AppActivity.class;

	public GCMBitrixIntentService(final String sender_id, final Class AppActivityClass)
	{
		super(sender_id);
		SENDER_ID = sender_id;
		ActivityClass = AppActivityClass;
	}

	@Override
	protected void onRegistered(Context context, String regId)
	{
		Log.i(TAG, "BitrixLog: Device registered");

		// The token is stored only when an activity instance exists; with none, nothing here keeps
		// it.
		if (AppActivity.instance != null)
			AppActivity.instance.mPref.setGoogleToken(regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId)
	{
		Log.i(TAG, "Device unregistered");
	}

	/**
	 * Method called on receiving a new message.
	 */
	@Override
	protected void onMessage(Context context, Intent intent)
	{
		// The bundle is changed in place below, so the running flag is part of the copy made in
		// createNotification.
		Bundle data = intent.getExtras();

		Log.i(TAG, "Received message");
		Log.i(TAG, data.toString());

		// The flag reaches the activity through the notification extras.
		data.putBoolean(BUNDLE_KEY_APP_WAS_RUNNING, AppActivity.instance != null);

		// show notification only if app is not in front
		if (AppActivity.instance == null || !AppActivity.instance.isInFront())
			createNotification(context, data, ActivityClass);

		context.getSharedPreferences(App.class.getName(), Context.MODE_PRIVATE);
	}

	/**
	 * Method called on receiving a deleted message.
	 */
	@Override
	protected void onDeletedMessages(Context context, int total)
	{
		Log.i(TAG, "Received deleted messages notification");
	}

	/**
	 * Method called on error.
	 */
	@Override
	public void onError(Context context, String errorId)
	{
		Log.i(TAG, "Received error: " + errorId);
	}

	/**
	 * Method called on recoverable error.
	 */
	@Override
	protected boolean onRecoverableError(Context context, String errorId)
	{
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);

		return false;
	}

	/**
	 * Create a notification to be shown in the status bar.
	 */
	private static void createNotification(final Context context, final Bundle data, final Class activityClass)
	{
		Utils.assertNotNull(context, "context");
		Utils.assertNotNull(data, "data");
		Utils.assertNotNull(activityClass, "activityClass");

		final Intent notificationIntent = new Intent(context, activityClass);
		// A copy of the message bundle becomes the extras, so contentText, contentTitle and the
		// running flag all reach the opened activity.
		notificationIntent.replaceExtras(new Bundle(data));
		// CLEAR_TOP with SINGLE_TOP reuses the activity if it is already on top instead of
		// stacking a new one, and the activity then receives the intent through onNewIntent.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
			| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// The request code equals the current notification id, so FLAG_UPDATE_CURRENT refreshes
		// only the pending intent with that id and leaves those of earlier notifications alone.
		final PendingIntent intent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		final String contentText  = data.getString("contentText" );
		final String contentTitle = data.getString("contentTitle");

		final String title;

		// A null or empty contentTitle falls back to the fixed app name; for example, "" gives
		// "Bitrix".
		if (contentTitle != null && !contentTitle.isEmpty())
			title = contentTitle;
		else
			title = "Bitrix"; // name of an app

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.icon24)
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon64))
			.setAutoCancel(true)
			.setTicker(contentText)
			.setContentText(contentText)
			.setContentTitle(title)
			.setContentIntent(intent)
			.setWhen(System.currentTimeMillis())
			.setDefaults(Notification.DEFAULT_ALL)
		;

		// BigTextStyle shows the whole contentText when the notification is expanded, not just the
		// single collapsed line.
		final Notification n = new NotificationCompat.BigTextStyle(builder)
			.bigText(contentText).build()
		;

		final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, n);

		// Wraps to 0 at Integer.MAX_VALUE instead of overflowing to a negative id.
		notificationId = notificationId < Integer.MAX_VALUE ? notificationId + 1 : 0;
	}

}
