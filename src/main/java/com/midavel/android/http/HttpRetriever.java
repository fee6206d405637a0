package com.midavel.android.http;

import com.midavel.android.net.NetUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRetriever {

    public static class Data {
        /** The response body, or null when the request failed. */
        public InputStream inputStream;
    }

    /**
     * GETs the url; never throws: any failure or an HTTP error status gives a null stream.
     */
    public static Data getData(String url) {
        Data data = new Data();
        try {
            HttpURLConnection connection = NetUtils.setupUrlConnection(new URL(url));
            // Any status under 400 counts as success.
            if (connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                // The caller owns the stream and must close it. The connection stays open until
                // then.
                data.inputStream = connection.getInputStream();
            } else {
                connection.disconnect();
            }
        } catch (Exception e) {
            // The failure is only printed. The caller sees a null stream.
            e.printStackTrace();
        }
        return data;
    }
}
