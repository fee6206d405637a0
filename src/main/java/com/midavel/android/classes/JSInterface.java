/*
 * Receives JSON messages from page JavaScript and looks up a pending entry by the message's key in
 * the activity's pass-variable map. It runs that entry's JavaScript callback in the entry's web
 * view with the message's variable. It also offers a static value that is reset when read.
 */
package com.midavel.android.classes;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.midavel.android.AppActivity;
import com.midavel.android.controllers.PassVarConroller;

import org.json.JSONException;
import org.json.JSONObject;

public class JSInterface {
    Context mContext;
    private static String mValue;

    public JSInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void receiveStringValue(String value) {
        passVariable(value);
        // getting string from JavaScript
    }

    @JavascriptInterface
    private void passVariable(String value) {
        JSONObject obj;
        try{
            obj = new JSONObject(value);
        }catch (JSONException e){
            // Text that is not a JSON object is ignored, as is a message with no key.
            return;
        }
        if( !obj.has("key") ){
            return;
        }
        try{
            PassVarConroller.VarMap vMap =  AppActivity.instance.mPassVarConroller.getPassVarMap().get (obj.get("key"));
            if( vMap != null ){
                if(vMap.getCallback().length() > 0) {
                    // The callback name goes in unquoted, but the variable is stringified and
                    // quoted; for callback cb and variable 5 this builds
                    // window.app.CallBackExecute(cb,"5");.
                    String js = String.format("window.app.CallBackExecute(%s,%s);",vMap.getCallback(),JSONObject.quote(String.valueOf(obj.get("variable"))));
                    vMap.getWeb().sendJavascript(js);
                }
                // The entry is removed even when its callback is empty, so each key is answered
                // only once.
                AppActivity.instance.mPassVarConroller.getPassVarMap().remove(obj.get("key"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public static String getValue(){
        // Returns the stored value and resets it to "empty", so a second read with no new value
        // gets "empty".
        String value = mValue;
        mValue = "empty";
        return value;
    }

    @JavascriptInterface
    public static void clearValue(){
        mValue = "empty";
    }
}
