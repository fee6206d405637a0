/*
 * Reads every key once in the constructor with the opt getters. An absent key gives an empty
 * string, a false flag or, for button, null, and selected starts as an empty object rather than
 * null. The url is resolved against the current server at construction time, so a later change of
 * server does not affect it. Only markMode, multiple and selectedIn can change afterwards, through
 * their setters.
 */
package com.midavel.android.lists;

import com.midavel.android.Utils;
import com.midavel.android.helpers.UrlRecognizer;

import org.json.JSONObject;

/**
 * Parameters of a native table page, read from the page's JSON argument (which may be null).
 * Keys: "url" (or a row's "TABLE_URL"; a relative one is on the server), "title", "callback",
 * "button", "table_id", "type", "footer", "selected", and the "YES"/"NO" flags "isroot",
 * "markmode", "multiple", "cache", "use_sections", "alphabet_index", "outsection".
 */
public class TableSettings {
	private final String url;
	private final String title;
	private final String jsCallBack;
	private final JSONObject button;
	private final String tableId;
	private final String tableType;
	private final String tableFooter;
	private final boolean root;
	private boolean markMode;
	private boolean multiple;
	private final boolean cache;
	private final boolean useSections;
	private final boolean useAlphabet;
	private final boolean outSection;
	private JSONObject selectedIn;

	public TableSettings(JSONObject json) {
		if (json == null)
			json = new JSONObject();
		// "url" wins when present, otherwise "TABLE_URL" is used. With neither key, the empty
		// string passes through getFinalURL unchanged.
		url = UrlRecognizer.getFinalURL(json.optString("url", json.optString("TABLE_URL")));
		title = json.optString("title");
		jsCallBack = json.optString("callback");
		// This is null when the key is absent or holds no object, so callers of getButton must
		// allow for that.
		button = json.optJSONObject("button");
		tableId = json.optString("table_id");
		tableType = json.optString("type");
		tableFooter = json.optString("footer");
		// The flags are read as strings, so a JSON boolean true arrives here as the text "true".
		root = Utils.jsonYesNoToBoolean(json.optString("isroot"));
		markMode = Utils.jsonYesNoToBoolean(json.optString("markmode"));
		multiple = Utils.jsonYesNoToBoolean(json.optString("multiple"));
		cache = Utils.jsonYesNoToBoolean(json.optString("cache"));
		useSections = Utils.jsonYesNoToBoolean(json.optString("use_sections"));
		useAlphabet = Utils.jsonYesNoToBoolean(json.optString("alphabet_index"));
		outSection = Utils.jsonYesNoToBoolean(json.optString("outsection"));
		JSONObject selected = json.optJSONObject("selected");
		selectedIn = selected == null ? new JSONObject() : selected;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getJsCallBack() {
		return jsCallBack;
	}

	public JSONObject getButton() {
		return button;
	}

	public String getTableId() {
		return tableId;
	}

	public String getTableType() {
		return tableType;
	}

	public String getTableFooter() {
		return tableFooter;
	}

	public boolean isRoot() {
		return root;
	}

	public boolean isMarkMode() {
		return markMode;
	}

	public void setMarkmode(boolean markMode) {
		this.markMode = markMode;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public boolean isCache() {
		return cache;
	}

	public boolean isUseSections() {
		return useSections;
	}

	/**
	 * This returns the same value as isUseSections.
	 */
	public boolean getUseSections() {
		return useSections;
	}

	public boolean isUseAlphabet() {
		return useAlphabet;
	}

	public boolean getOutSection() {
		return outSection;
	}

	public JSONObject getSelectedIn() {
		return selectedIn;
	}

	/**
	 * The object is stored as given, null included, and it replaces the empty default.
	 */
	public void setSelectedIn(JSONObject selectedIn) {
		this.selectedIn = selectedIn;
	}
}
