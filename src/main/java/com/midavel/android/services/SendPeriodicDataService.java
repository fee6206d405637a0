package com.midavel.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.midavel.android.Pref;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.net.NetUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Started by the alarm that the JS action startSendService sets: POSTs the page's data, with the
 * device's last known location, to the page's url.
 */
public class SendPeriodicDataService extends IntentService {
    private static final String TAG = "SendPeriodicDataService";

    public SendPeriodicDataService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        String data = intent.getStringExtra("data");
        // Without a url there is nothing to send; data alone may be absent.
        if (url == null || url.isEmpty()) {
            return;
        }
        StringBuilder body = new StringBuilder(data != null ? data : "");
        Location location = lastKnownLocation();
        if (location != null) {
            // Example: data "id=7" with a fix at 55.7, 37.6 becomes
            // "id=7&latitude=55.7&longitude=37.6"; with no data the leading & is left out.
            body.append(body.length() > 0 ? "&" : "").append("latitude=").append(location.getLatitude())
                    .append("&longitude=").append(location.getLongitude());
        }
        try {
            // The url goes through UrlRecognizer.getFinalURL with the stored server first.
            HttpURLConnection connection = NetUtils.setupUrlConnection(new URL(UrlRecognizer.getFinalURL(url, new Pref(this).getServer())));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Reading the response code completes the request; the body is never read.
            Log.i(TAG, "sent gps data: " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Enabled providers only; the newest fix among them wins, whatever its accuracy.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission");
        }
        return best;
    }
}
