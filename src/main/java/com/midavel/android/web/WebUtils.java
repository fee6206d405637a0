/*
 * Builds a JavaScript call to a named window object's CallBackExecute and sends it to a Cordova
 * web view.
 */
package com.midavel.android.web;

import com.midavel.android.functional.Fn;

import flexjson.JSONSerializer;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebUtils {
	
public static void executeBxCallback(CordovaWebView webView, final String receiverName, int callbackId, Object... params) {
	String[] stringParams = Fn.map(params, new Fn.Unary<String, Object>() {
		final JSONSerializer jsonSerializer = new JSONSerializer();

		@Override
		public String apply(Object argument) {
			// JSONObject and JSONArray are already JSON, so their text is used as is; everything
			// else is deep-serialized by flexjson.
			boolean needToSerialize = !(argument instanceof JSONObject) && !(argument instanceof JSONArray);
			return needToSerialize ? jsonSerializer.deepSerialize(argument) : String.valueOf(argument);
		}
	});
	String functionIdString = String.format("'%s'", callbackId);
	String[] callBackExecuteArgs = ArrayUtils.addAll(new String[] { functionIdString }, stringParams);
	// Example: receiver "app", id 5 and one JSONObject {"a":1} give
	// window.app.CallBackExecute('5',{"a":1}); with the id always quoted and arguments
	// comma-joined without spaces.
	String jsCode = String.format("window.%s.CallBackExecute(%s);", receiverName, StringUtils.join(callBackExecuteArgs, ','));
	webView.sendJavascript(jsCode);
}

}
