/*
 * Picasso downloader that opens each image URI with NetUtils.setupUrlConnection and returns the
 * response body, or a ResponseException with the status for any code from 300 up.
 */
package com.midavel.android.net;

import android.net.Uri;

import com.squareup.picasso.Downloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads Picasso's images through the app's own connection setup (trust store, cookies).
 */
public class HttpUrlPicassoDownloader implements Downloader {

	@Override
	public Response load(Uri uri, int networkPolicy) throws IOException {
		HttpURLConnection connection = NetUtils.setupUrlConnection(new URL(uri.toString()));
		int responseCode = connection.getResponseCode();
		// HTTP_MULT_CHOICE is 300, so 3xx codes fail here as well as 4xx and 5xx.
		if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
			connection.disconnect();
			throw new ResponseException(responseCode + " " + connection.getResponseMessage(), networkPolicy, responseCode);
		}
		// false means not from cache; -1 tells Picasso the length is unknown when the header is
		// missing.
		return new Response(connection.getInputStream(), false, connection.getHeaderFieldInt("Content-Length", -1));
	}

	@Override
	public void shutdown() {
	}
}
