/*
 * Downloads one URL into a file under the public Downloads directory and reports the resulting
 * file URI through the command base class. Only the URL and file name cross a Parcel. The HTTP
 * entity is kept in a field so that cancel can release it. doExecute resolves the destination,
 * sends a GET with 30-second timeouts, rejects any status other than 200, and skips the transfer
 * when a file of matching length already exists.
 */
package com.midavel.android.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.midavel.android.AppActivity;
import com.midavel.android.context.DownloadContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadFileActionCommand extends BaseCommand {
    private static final String TAG = "DownloadFilesActionCommand";

    private String mUrl;
    private final String mFileName;
    /**
     * Set once a response arrives; while it is null, cancel has no content to release.
     */
    private HttpEntity mEntity;

    @Override
    public void doExecute(Intent intent, Context context, ResultReceiver callback) {
        Bundle data = new Bundle();
        try {
            URI url = new URI(mUrl);
            File destFile = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), DownloadContext.getDestinationPath(url, mFileName).getPath());
            destFile.getParentFile().mkdirs();

            DefaultHttpClient client = AppActivity.instance.mApp.getHttpClient();
            HttpGet request = new HttpGet();
            request.setURI(new URI(mUrl));


            final HttpParams httpParameters = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
            HttpConnectionParams.setSoTimeout(httpParameters, 30000);


            HttpResponse response = client.execute(request);
            mEntity = response.getEntity();

            // A non-200 status becomes an IOException, so it takes the catch path and is reported
            // as a failure.
            if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK) {
                throw new IOException(response.getStatusLine().toString());
            }
            // An existing file whose length equals the reported content length counts as already
            // downloaded; otherwise any old copy is deleted and written again.
            if(!destFile.exists() || destFile.length()!=mEntity.getContentLength()) {

                if(destFile.exists()){
                    destFile.delete();
                }

                // The stream is opened in append mode, so the delete above is what keeps old bytes
                // from coming before the new content.
                FileOutputStream fos = new FileOutputStream(destFile, true);
                InputStream is = mEntity.getContent();

                byte[] buffer = new byte[1024];
                int len = 0;
                long total = 0;
                int progress = 0;
                // bytes per one percent of the content
                long summ = mEntity.getContentLength()/100;
                while ((len = is.read(buffer)) != -1) {
                    total += len;
                    fos.write(buffer, 0, len);
                    int old = progress;
                    // With a 250000-byte body, summ is 2500, so after 5000 bytes progress is 2. An
                    // unknown length of -1, or any body under 100 bytes, gives summ 0, and
                    // progress stays 0.
                    progress = summ > 0 ? (int) (total/summ) : 0;
                    // An update is sent only when the percentage rises from a value already above
                    // zero, so the step from 0 to 1 is never reported.
                    if(old>0 && old<progress) {
                        sendProgress(progress);
                    }
                }
                fos.close();
                is.close();
            }
            if(destFile!=null){
                data.putString("file_uri", destFile.toURI().toString());
            }
            notifySuccess(data);
        } catch (Exception e) {
            e.printStackTrace();
            cancel();
            notifyFailure(data);
        }
        // Reached after both success and failure, so the activity receives this URL through
        // canceledURIDownload either way.
        AppActivity.instance.canceledURIDownload(mUrl);

    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrl);
        dest.writeString(mFileName);
    }

    public static final Parcelable.Creator<DownloadFileActionCommand> CREATOR
            = new Parcelable.Creator<DownloadFileActionCommand>() {
        public DownloadFileActionCommand createFromParcel(Parcel in) {
            return new DownloadFileActionCommand(in);
        }

        public DownloadFileActionCommand[] newArray(int size) {
            return new DownloadFileActionCommand[size];
        }
    };

    private DownloadFileActionCommand(Parcel in) {
        mUrl = in.readString();
        mFileName = in.readString();
    }

    public DownloadFileActionCommand(String url, String Filename) {
        mUrl = url;
        mFileName = Filename;
    }

    /**
     * After the base cancel, consumes any remaining content of the response entity if one has been
     * received; an IOException there is only printed.
     */
    @Override public synchronized void cancel() {
        super.cancel();
        if(mEntity!=null) {
            try {
                mEntity.consumeContent();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
