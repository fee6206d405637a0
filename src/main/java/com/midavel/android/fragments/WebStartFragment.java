package com.midavel.android.fragments;

import org.json.JSONObject;

/**
 * A page that starts the app: from the portal at a URL, or from a site map already at hand.
 */
public interface WebStartFragment {
    void fireStartApp(String url);

    /**
     * Starts from the given site map without going to the portal.
     */
    void fireStartAppWithData(JSONObject siteMapJson);
}
