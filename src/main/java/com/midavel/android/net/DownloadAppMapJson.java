package com.midavel.android.net;

import android.os.AsyncTask;

import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches a portal's app map; the result is null when the server gives no usable one.
 */
public class DownloadAppMapJson extends AsyncTask<URL, Void, JSONObject> {
	protected URL serverUrl;

	@Override
	protected JSONObject doInBackground(URL... urls) {
		// Only the first URL is fetched; serverUrl keeps it for subclasses.
		serverUrl = urls[0];
		return NetUtils.getAppMapJson(serverUrl);
	}
}
