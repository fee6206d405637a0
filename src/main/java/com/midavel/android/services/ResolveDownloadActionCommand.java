/*
 * Decides whether a URL needs downloading and reports the answer as the boolean "download?",
 * together with the url and filename. A missing local file always means download. An existing file
 * is checked with a GET whose Last-modified header is compared against a timestamp stored per URL
 * in the database and against the file's own modification time. A stored timestamp that does not
 * match is inserted or refreshed. Every outcome, including exceptions, is delivered through
 * notifySuccess.
 */
package com.midavel.android.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.webkit.CookieManager;

import com.midavel.android.AppActivity;
import com.midavel.android.DatabaseHandler;
import com.midavel.android.Utils;
import com.midavel.android.context.DownloadContext;
import com.midavel.android.files.FileItem;

import java.io.File;
import java.net.URI;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ResolveDownloadActionCommand extends BaseCommand {
    private static final String TAG = "DownloadFilesActionCommand";

    private final String mUrl;
    private final String mFileName;


    @Override
    public void doExecute(Intent intent, Context context, ResultReceiver callback) {
        Bundle data = new Bundle();
        data.putString("url", mUrl);
        data.putString("filename", mFileName);
        try {
            boolean necessaryToDownload = true;
            URI uri = new URI(mUrl);
            File file = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), DownloadContext.getDestinationPath(uri, mFileName).getPath());

            if(file.exists()) {
                HttpRequestBase request = new HttpGet(uri);
                DefaultHttpClient httpClient = AppActivity.instance.mApp.getHttpClient();
                // Besides the shared cookie store, the cookie that CookieManager holds for the
                // configured server is copied into the request when it is non-empty.
                httpClient.setCookieStore(Utils.COOKIE_STORE);
                final HttpParams httpParameters = httpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
                HttpConnectionParams.setSoTimeout(httpParameters, 5000);
                CookieManager cm = CookieManager.getInstance();
                if (cm != null && AppActivity.instance.mPref.getServer() != null) {
                    String current_cookie = cm.getCookie(AppActivity.instance.mPref.getServer().toString());
                    if (current_cookie != null && !current_cookie.isEmpty()) {
                        request.addHeader("Cookie", current_cookie);
                    }
                }
                if(AppActivity.instance.isNetworkAvailable())
                {
                    HttpResponse response = httpClient.execute(request);
                    // Exactly one Last-modified header is required. With none or several, or with
                    // no network, the existing file is kept and no download is requested.
                    if (response != null && response.getHeaders("Last-modified").length == 1) {
                        // Date.parse returns milliseconds since the epoch and throws
                        // IllegalArgumentException on an unparseable value, which the catch turns
                        // into a download request.
                        long remote_last_modified = Date.parse(response.getHeaders("Last-modified")[0].getValue());
                        String timeStamp = String.valueOf(remote_last_modified);
                        // A non-positive time leaves necessaryToDownload true without touching the
                        // database.
                        if (remote_last_modified > 0) {
                            DatabaseHandler db = new DatabaseHandler(context);
                            FileItem fItem = db.getFileItem(mUrl);
                            // Skips only when the stored time equals the remote one and the file
                            // is at least as new. Remote 1000, stored "1000" and file time 1500
                            // give false; file time 900 falls to the update branch and still
                            // downloads.
                            if (fItem != null && remote_last_modified == Long.parseLong(fItem.getTimeStamp()) && file.lastModified() >= remote_last_modified) {
                                necessaryToDownload = false;
                            } else if (fItem != null) {
                                fItem.setTimeStamp(timeStamp);
                                db.updateFileItem(fItem);
                            } else if ( fItem == null) {
                                db.addFileItem(new FileItem(mUrl, timeStamp));
                            }
                        }
                    }else {
                        necessaryToDownload = false;
                    }
                }else {
                    necessaryToDownload = false;
                }
            }
            data.putBoolean("download?", necessaryToDownload);
            notifySuccess(data);
        } catch (Exception e) {
            // Any failure, including a malformed URI or a stored timestamp that is not a number,
            // is reported as success with download? true.
            e.printStackTrace();
            cancel();
            data.putBoolean("download?", true);
            notifySuccess(data);
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrl);
        dest.writeString(mFileName);
    }

    public static final Parcelable.Creator<ResolveDownloadActionCommand> CREATOR
            = new Parcelable.Creator<ResolveDownloadActionCommand>() {
        public ResolveDownloadActionCommand createFromParcel(Parcel in) {
            return new ResolveDownloadActionCommand(in);
        }

        public ResolveDownloadActionCommand[] newArray(int size) {
            return new ResolveDownloadActionCommand[size];
        }
    };

    private ResolveDownloadActionCommand(Parcel in) {
        mUrl = in.readString();
        mFileName = in.readString();
    }

    public ResolveDownloadActionCommand(String url, String Filename) {
        mUrl = url;
        mFileName = Filename;
    }
}
