package com.midavel.android.app;

import com.midavel.android.Utils;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the server's sitemap answer once, in the constructor; getStatus() tells whether the other
 * getters hold values. Any status other than SUCCESS leaves all page URLs, hash and checkout path
 * null.
 */
public class SiteMap {
	
	private static final String JSON_KEY_APPMAP  = "appmap";
	private static final String JSON_KEY_URL     = "url";

	/** Example:
	{
	"hash": "...",
	"left": { "url": "...", "mode":"fix", "width":"200" },
	"main": { "url": "...", "bx24ModernStyle":true },
	"right": false,
	"settings": "..."
	}
	*/
	private JSONObject sourceJson = null;

	// Example:
	// "left": { "url": "...", "mode":"fix", "width":"200" },
	private JSONObject siteMapJson = null;
	
	private String left = null;
	private String right = null;
	private String main = null;
	private boolean modernB24Style = false;
	private String settings = null;
	private String hash = null;
	private String checkoutUrlPath = null;
	
	private Status status = null;
	
	public enum Status {
		SUCCESS, NO_MAIN_PAGE, NO_MOBILE, NO_APPMAP
	}
	
	/**
	 * Server for which the sitemap was requested.
	 */
	private final URL server;
	
	public SiteMap(URL server, JSONObject json) {
		this.server = server;
		this.sourceJson = json;
		
		// Missing input or a missing "appmap" key both count as NO_MOBILE; only a present but
		// non-object "appmap" gives NO_APPMAP.
		if(json == null || ! json.has(JSON_KEY_APPMAP))
		{
			status = Status.NO_MOBILE;
			return;
		}
		
		siteMapJson = json.optJSONObject(JSON_KEY_APPMAP);
		
		if(siteMapJson == null)
		{
			status = Status.NO_APPMAP;
			return;
		}
		
		// The main page is the only required entry; without it the remaining keys are not read at
		// all.
		main = parseUrl("main");
		if(main == null)
		{
			status = Status.NO_MAIN_PAGE;
			return;
		}
			
		modernB24Style = readModernB24Style("main");
		
		// "left" is tried first and "menu" only when "left" yields no URL.
		left = parseUrl("left", "menu");  
		right = parseUrl("right");
		
		settings = parseUrl("settings");
		
		hash = siteMapJson.optString("hash", null);
		checkoutUrlPath = Utils.getCheckoutUrlPath();
		
		status = Status.SUCCESS;
	}
	
	// A sitemap could store it's urls defined as "http://...." or { "url": "http://....", "width":"100px" }
	// Parses possible url values from the sitemap in the form "key": "url" or "key": { "url": "...", ...}
	private String parseUrl(String... possibleNames)
	{
		String url = null;
		for (final String name: possibleNames)
		{
			// optString also turns a nested object into its JSON text, so both plain and object
			// forms arrive here as a string; a page marked false has no URL.
			url = siteMapJson.opt(name) instanceof Boolean ? null : siteMapJson.optString(name, null);
			if(url != null)
			{
				// An empty string counts as absent, so the next candidate name is tried.
				if(url.isEmpty()) {
					url = null;
				} else {
					// A plain URL is not valid JSON and lands in the catch, keeping the string as
					// the URL; an object without "url" gives null.
					try {
						final JSONObject jsonObj = new JSONObject(url);
						url = jsonObj.optString(JSON_KEY_URL, null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			if(url != null)
			break;
		}
		return url;
	}
	
	private boolean readModernB24Style(String pageName)
	{
		JSONObject pageSettings = siteMapJson.optJSONObject(pageName);
		// False when the page entry is a plain string rather than an object.
		return pageSettings != null && pageSettings.optBoolean("bx24ModernStyle");
	}

	public JSONObject toJson() throws JSONException {
		// Re-parses the source text so callers get an independent object; throws
		// NullPointerException if the map was built from null JSON.
		return new JSONObject(sourceJson.toString());
	}

	public URL getServer() {
		return server;
	}
	
	public String getLeft() {
		return left;
	}
	public String getRight() {
		return right;
	}
	public String getMain() {
		return main;
	}
	public boolean isModernB24Style() {
		return modernB24Style;
	}
	public String getSettings() {
		return settings;
	}
	public String getHash() {
		return hash;
	}
	public String getCheckoutUrlPath() {
		return checkoutUrlPath;
	}
	public Status getStatus() {
		return status;
	}

}
