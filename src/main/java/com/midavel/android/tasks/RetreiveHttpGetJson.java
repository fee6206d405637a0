/*
 * Fetches JSON from the first URL argument with a GET request off the UI thread; any failure is
 * kept in a field and yields null, and onPostExecute ignores the result.
 */
package com.midavel.android.tasks;

import android.os.AsyncTask;

import com.midavel.android.Utils;

import org.json.JSONObject;

public class RetreiveHttpGetJson extends AsyncTask<String, Void, JSONObject> {
	public enum RequestType {Post, Get};
    
	private Exception exception;
	
    protected JSONObject doInBackground(String... url) {
        try {
            return Utils.getJSONFromUrl(RequestType.Get, url[0]);
        } catch (Exception e) {
            this.exception = e;
            
            return null;
        }
    }

    protected void onPostExecute(JSONObject feed) {
    }
}
