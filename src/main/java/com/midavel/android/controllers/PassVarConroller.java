/*
 * Shared registry, as a singleton, of named pairs each holding a web view and a callback string.
 * Callers change the registry directly through the returned map, since getPassVarMap hands out the
 * live HashMap itself.
 */
package com.midavel.android.controllers;

import com.midavel.android.web.WebView;
import com.google.inject.Singleton;

import java.util.HashMap;

@Singleton
public class PassVarConroller extends Controller {

    /**
     * Keys are strings supplied by callers. A duplicate key replaces the earlier pair, as HashMap
     * put does.
     */
    private HashMap<String, VarMap> mPassVarMap = new HashMap<String, VarMap>();

    public PassVarConroller() {
    }

    /** Returns the map of registered web view and callback pairs */
    public HashMap<String, VarMap> getPassVarMap() {
        return mPassVarMap;
    }

    @Override
    public void configure() {
    }

    /**
     * Pairs a web view with the callback string to use for it; both are fixed at construction.
     */
    public static class VarMap {

        private WebView mWeb;
        private String mCallback;

        public VarMap(WebView web, String callback) {
            mWeb = web;
            mCallback = callback;
        }

        public WebView getWeb() {
            return mWeb;
        }

        public String getCallback() {
            return mCallback;
        }

    }

}
