/*
 * Starts file downloads and reacts to their results, on top of the first-start and auth activity
 * layers. On API 11 and later createNotificationDownloadFile hands the URL to the system
 * DownloadManager and skips URLs that are already pending or running. Below API 11 it starts a
 * service command and records its notification in DOWNLOAD_FILE_SERVICE_REQUESTS under the request
 * id. onDownloadFileCallback then updates, replaces or removes that notification, and for resolve
 * results either starts a download or opens the file already saved under
 * Downloads/<package>/<host>/<filename>. mNotificationReceiver cancels a command and its
 * notification when its broadcast arrives.
 */
package com.midavel.android.context;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.controllers.NotificationController;
import com.midavel.android.services.BaseCommand;
import com.midavel.android.services.DownloadFileActionCommand;
import com.midavel.android.services.ResolveDownloadActionCommand;
import com.midavel.android.services.ServiceCommandCallbackListener;
import com.midavel.android.services.ServiceHelper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;

/**
 * Контекст для скачивания файлов
 */
public class DownloadContext extends FirstStartContext implements ServiceCommandCallbackListener, INotificationDownloadFile {
    /**
     * Broadcasts sent with this action must carry int extras requestId and notificationId for
     * mNotificationReceiver.
     */
    public static final String BROADCAST_ACTION = "com.midavel.android.context.notificationreceiver";
	private ServiceHelper mServiceHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// mServiceHelper must be set here, because onResume and mNotificationReceiver both
    	// dereference it.
    	mServiceHelper = App.getServiceHelper();

        // The receiver is registered on every onCreate and unregistered in onDestroy.
        registerReceiver(mNotificationReceiver, new IntentFilter(BROADCAST_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mNotificationReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    }

    @Override
    protected void onResume() {
    	super.onResume();
		// The activity is added to the service helper on every resume, so that command results are
		// delivered to onDownloadFileCallback.
		mServiceHelper.addListener(this);
    }

	@Override
    @SuppressWarnings("unchecked")
	public void onDownloadFileCallback(int requestId, Intent requestIntent, int resultCode, Bundle data) {
        // Download results are handled only for request ids this context put into
        // DOWNLOAD_FILE_SERVICE_REQUESTS, and other results fall through to the resolve check
        // below.
        if (mServiceHelper.check(requestIntent, DownloadFileActionCommand.class)&&DOWNLOAD_FILE_SERVICE_REQUESTS.containsKey(requestId)) {
			if (resultCode == BaseCommand.RESPONSE_SUCCESS) {
				NotificationController.Item item = DOWNLOAD_FILE_SERVICE_REQUESTS.get(requestId);

				// File(URI) accepts only an absolute file: URI and throws IllegalArgumentException
				// otherwise, so file_uri must have that form.
				String path = data.getString("file_uri");
				if (path == null) {
					throw new RuntimeException("path");
				}

				File f = new File(URI.create(path));
				String mime = getContentResolver().getType(Uri.parse(f.toURI().toASCIIString()));

				Intent action = new Intent(Intent.ACTION_VIEW);
				action.setDataAndType(Uri.fromFile(f), mime);
				// NEW_TASK lets the intent start an activity when it is fired from outside an
				// activity, such as from a tapped notification.
				action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				mNotificationController.replace(item, action);

				// The entry is dropped only on success, so any later progress result for this id
				// no longer matches the containsKey test.
				DOWNLOAD_FILE_SERVICE_REQUESTS.remove(requestId);
			}
			else if (resultCode == BaseCommand.RESPONSE_FAILURE) {
				NotificationController.Item item = DOWNLOAD_FILE_SERVICE_REQUESTS.get(requestId);
				mNotificationController.remove(item);
			}
			else if (resultCode == BaseCommand.RESPONSE_PROGRESS) {
				NotificationController.Item item = DOWNLOAD_FILE_SERVICE_REQUESTS.get(requestId);
                mNotificationController.updateDownloadProgress(item, data.getInt(BaseCommand.EXTRA_PROGRESS));
		    }
		}
		else if (mServiceHelper.check(requestIntent, ResolveDownloadActionCommand.class) && resultCode == BaseCommand.RESPONSE_SUCCESS) {
			// URI.create throws on a missing or malformed url, so a successful resolve result must
			// include it.
			URI uri = URI.create(data.getString("url"));
            String filename = data.getString("filename");

            // A missing download? flag counts as false, so the already saved file is opened
            // instead.
            if (data.getBoolean("download?", false)) {
                // On a false result, an error dialog naming the file is shown, and tapping OK
                // dismisses it.
                if (!createNotificationDownloadFile(uri, filename)) {
				    AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    builder.setTitle("Ошибка");
				    builder.setMessage(String.format("%s %s", filename, "этот файл сейчас закачивается"));
				    builder.setCancelable(true);
				    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
					    }
				    });
					AlertDialog info = builder.create();
					info.show();
                }
			}
			else {
				// This rebuilds the same relative path that createNotificationDownloadFile saves
				// to, so it points at the file from an earlier download. getDestinationPath may
				// throw IllegalArgumentException here.
				File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getDestinationPath(uri, filename).getPath());
			    String mime = getContentResolver().getType(Uri.parse(f.toURI().toASCIIString()));

				Intent action = new Intent(Intent.ACTION_VIEW);
				action.setDataAndType(Uri.fromFile(f), mime);
				action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			    startActivity(action);
			}
		}
	}
    
    /* INotificationDownloadFile interface */
    private final ArrayList<URI> mCurrent = new ArrayList<URI>();
	public final BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
	    public void onReceive(Context context, Intent intent) {
			// Bundle.getInt returns 0 for a missing key. The notification is cancelled through
			// AppActivity.instance's controller rather than this activity's.
			int requestId = intent.getExtras().getInt("requestId");
			int notificationId = intent.getExtras().getInt("notificationId");
			mServiceHelper.cancelCommand(requestId);
            AppActivity.instance.mNotificationController.mNotificationManager.cancel(notificationId);
        }
    };

	/**
	 * Returns true once a download is queued or started. It returns false when the URL is already
	 * in progress, external storage is not mounted, or enqueueing throws. A null uri throws.
	 */
	public boolean createNotificationDownloadFile(URI uri, String filename){
        if (uri == null) {
            throw new RuntimeException("uri");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Query query = new DownloadManager.Query();
            // Both statuses are combined into one bitmask filter, so a single query returns
            // pending and running downloads.
            Cursor c = manager.query(query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING));

            while (c.moveToNext()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {
                    // The URIs must match exactly under URI.equals, so for example a different
                    // query string counts as a different download. The cursor is closed before the
                    // early return.
                    if (uri.equals(URI.create(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI))))) {
                        c.close();
                        return false;
                    }
                }
            }
            c.close();

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uri.toString()));
            String message = getResources().getString(R.string.notification_downloading).concat(" ").concat(filename);
            request.setTitle(message);
            request.setDescription(message);
            request.allowScanningByMediaScanner();
            // The system notification stays visible while downloading and after the download
            // completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            UserAccount account = AccountStorage.fromPreferences();
            if (account != null) {
                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(account.login, account.password);
                // The final false selects an Authorization header rather than Proxy-Authorization.
                // Without a stored account, the request is sent without credentials.
                Header basicAuth = BasicScheme.authenticate(credentials, "UTF-8", false);
                request = request.addRequestHeader(basicAuth.getName(), basicAuth.getValue());
            }

            String state = Environment.getExternalStorageState();
            // When storage is not mounted, nothing is queued and the method falls to return false.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                try {
                    File destinationPath = getDestinationPath(uri, filename);

					File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File absoluteDestinationPath = new File(downloadsDir, destinationPath.toString());
					// This creates the nested package and host folders under Downloads before the
					// request is queued into them.
					new File(absoluteDestinationPath.getParent()).mkdirs();

                    request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        destinationPath.toString()
                    );

                    manager.enqueue(request);
                    return true;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return false;
        }
        else {
		    // On old platforms, duplicates are detected only through the in-memory mCurrent list,
		    // and canceledURIDownload is what removes entries from it.
		    if (mCurrent.contains(uri)) {
			    return false;
		    }

		    mCurrent.add(uri);

		    int requestId = App
				.getServiceHelper()
				.downloadFileAction(uri.toString(), filename);

		    NotificationController.Item notification = mNotificationController.createDownloadNotification(uri, requestId);
            // The request id from the service helper is the key that onDownloadFileCallback later
            // uses to find this notification.
            DOWNLOAD_FILE_SERVICE_REQUESTS.put(requestId, notification);
            return true;
        }
	}

    /**
     * Builds the relative path <package>/<host>/<filename>, for example
     * com.midavel.android/example.org/a.pdf. A filename such as ../../x resolves outside the host
     * folder and is rejected with IllegalArgumentException. A null host or filename makes the File
     * constructor throw NullPointerException.
     */
    public static File getDestinationPath(URI uri, String filename) {
        File downloadsDirForApp = new File(AppActivity.instance.getPackageName());
        File downloadsDirForServer = new File(downloadsDirForApp, uri.getHost());
        File destination = new File(downloadsDirForServer, filename);
        try {
            // The trailing separator stops a sibling folder from passing the prefix test, for
            // example example.org2/a compared against example.org.
            String basePath = downloadsDirForServer.getCanonicalPath() + File.separator;
            if (!destination.getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("filename");
            }
        }
        catch (IOException e) {
            throw new IllegalArgumentException("filename", e);
        }
        return destination;
    }

	public void canceledURIDownload(String uri) {
        // Removing the URI lets the same URL be started again on the pre-API-11 path. A malformed
        // string throws from URI.create.
        mCurrent.remove(URI.create(uri));
    }

    public ServiceHelper getServiceHelper() {
        return mServiceHelper;
    }
}
