/*
 * Posts status bar notifications for the app and remembers each Notification under the Item that
 * describes it. create builds a plain notification, createDownloadNotification builds an ongoing
 * progress notification with a cancel button, and replace cancels an Item's notification and posts
 * a new one. updateDownloadProgress updates the stored notification for an Item and reposts it
 * under the same id. Ids come from one counter shared by all notifications.
 */
package com.midavel.android.controllers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.Hashtable;

@Singleton
public class NotificationController extends Controller {

    @Inject
    public NotificationManager mNotificationManager;

    /**
     * Item does not override equals or hashCode, so lookups match only the exact Item instance
     * that create returned.
     */
    private Hashtable<Item, Notification> mNotifications = new Hashtable<Item, Notification>();
    /**
     * Starts at -1 so the first notification gets id 0. Each create call takes the next number.
     */
    private int mLastId = -1;


    public NotificationController() {
    }


    private Notification buildNotification(Item item, Intent intent) {
        {
            // With no intent given, tapping the notification opens AppActivity.
            if (intent == null) {
                intent = new Intent(AppActivity.instance, AppActivity.class);
            }

            NotificationCompat.Builder nb = new NotificationCompat.Builder(getActivity())
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(item.isCancelable())
                    .setTicker(item.getTitle())
                    .setContentText(item.getText())
                    .setContentIntent(PendingIntent.getActivity(AppActivity.instance, (int) (Math.random() * 10000), intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(getActivity().getResources().getString(R.string.app_name))
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(item.isUseEffects() ? Notification.DEFAULT_ALL : Notification.DEFAULT_LIGHTS);

            return nb.getNotification();
        }

    }

    private Notification createProgressNotification(Item item) {
        Notification notification = new Notification(R.drawable.ic_launcher, item.getTitle(), System.currentTimeMillis());
        RemoteViews contentView = new RemoteViews(AppActivity.instance.getPackageName(),
                R.layout.notification_download_layout);

        // The bar starts at 0 of a maximum of 100, matching the percentage that
        // updateDownloadProgress takes.
        contentView.setProgressBar(R.id.status_progress, 100, 0, false);
        contentView.setTextViewText(R.id.text_progress, item.getText());
        contentView.setTextColor(R.id.text_progress, getActivity().getResources().getColor(android.R.color.holo_orange_dark));
        contentView.setImageViewResource(R.id.notification_download_layout_image, R.drawable.ic_launcher);

        // The cancel button sends a broadcast carrying the request id and the notification id, so
        // a receiver can stop the matching download and clear the notification.
        Intent cancelIntent = new Intent("com.midavel.android.context.notificationreceiver");
        cancelIntent.putExtra("requestId", item.getRequestId());
        cancelIntent.putExtra("notificationId", item.getId());

        contentView.setOnClickPendingIntent(R.id.cancel_button, PendingIntent.getBroadcast(getActivity(), (int) (Math.random() * 10000), cancelIntent, 0));
        notification.contentView = contentView;

        // Ongoing and no-clear keep the notification from being swiped away while downloading.
        // Only-alert-once means progress reposts do not sound or vibrate again.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR;
        notification.defaults = item.isUseEffects() ? Notification.DEFAULT_ALL : Notification.DEFAULT_LIGHTS;

        // Adds a pending intent to the notification
        Intent notificationIntent = new Intent(getActivity(), AppActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, 0);

        //Sets the pending intent to be activated when
        //the status bar entry is clicked
        notification.contentIntent = contentIntent;
        return notification;
    }

    public Item create(final String title, final String text, final String fileName, boolean useEffects,
                       boolean cancelable, Intent intent, int requestId) {

        mLastId++;
        Item item = new Item(mLastId, title, text, fileName, useEffects, cancelable, requestId);
        Notification notification = buildNotification(item, intent);
        mNotificationManager.notify(item.getId(), notification);
        mNotifications.put(item, notification);
        return item;
    }


    public Item createDownloadNotification(URI uri, int requestId) {
        mLastId++;
        String textUri = uri.toString();
        String fileName = textUri.substring(textUri.lastIndexOf('/') + 1, textUri.length());
        String text = AppActivity.instance.getString(R.string.notification_downloading).concat(" ").concat(fileName);

        // The same text is used as title and text, and effects and cancelling are off.
        Item item = new Item(mLastId, text, text, fileName, false, false, requestId);
        Notification notification = createProgressNotification(item);
        mNotificationManager.notify(item.getId(), notification);
        mNotifications.put(item, notification);
        return item;
    }

    /**
     * The replacement gets a new id and Item, with the text built from the file name followed by
     * the localized "is downloading" string, so callers must use the returned Item from then on.
     */
    public Item replace(Item item, Intent intent) {
        remove(item);

        String downloadText =
                item.getFileName()
                        .concat(" ")
                        .concat(AppActivity.instance.getString(R.string.notification_is_downloading));

        return create(item.getTitle(), downloadText, item.getFileName(), item.isUseEffects(),
                item.isCancelable(), intent, item.getRequestId());
    }

    public void remove(Item item) {
        // Only the shown notification is cancelled; the map entry stays, so getNotification still
        // returns it for this Item.
        if (mNotifications.get(item) != null)
            mNotificationManager.cancel(item.getId());
    }

    public Notification getNotification(Item item) {
        return mNotifications.get(item);
    }

    /** @param progress progress in % */
    public void updateDownloadProgress(Item item, int progress) {
        // Progress is a percentage, so 50 fills half the bar. Reposting under the same id updates
        // the existing notification in place.
        Notification notification = mNotifications.get(item);

        if (notification != null) {
            notification.contentView.setProgressBar(R.id.status_progress, 100, progress, false);
            mNotificationManager.notify(item.getId(), notification);
        } else throw new RuntimeException("notification");
    }

    /**
     * Describes one posted notification. Id, texts and file name never change after construction,
     * and the request id ties the notification to a download.
     */
    public static class Item {

        private final int mId;
        private final String mTitle;
        private final String mText;
        private final String mFileName;
        private boolean mIsUseEffects = false;
        private int mRequestId = -1;
        private boolean mIsCancelable = false;

        public Item(int id, String title, String text, String fileName, boolean effect, boolean isCancelable, int requestId) {
            mId = id;
            mTitle = title;
            mText = text;
            mIsUseEffects = effect;
            mIsCancelable = isCancelable;
            mRequestId = requestId;
            mFileName = fileName;
        }

        public int getId() {
            return mId;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getText() {
            return mText;
        }

        public boolean isUseEffects() {
            return mIsUseEffects;
        }

        public int getRequestId() {
            return mRequestId;
        }

        public boolean isCancelable() {
            return mIsCancelable;
        }

        public String getFileName() {
            return mFileName;
        }

    }

    @Override
    public void configure() {
    }

}
