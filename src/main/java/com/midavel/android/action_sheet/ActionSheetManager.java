/*
 * Tracks action sheets by id, with every method synchronized on the manager. Creating a sheet for
 * an id that is already in use disposes the previous sheet and replaces it, and dispose tears down
 * and forgets all sheets.
 */
package com.midavel.android.action_sheet;

import com.midavel.android.AppActivity;
import com.google.common.collect.HashBiMap;

import org.apache.cordova.CordovaWebView;

public class ActionSheetManager
{
	private final AppActivity activity;
	private final HashBiMap<String, ActionSheet> actionSheets = HashBiMap.create();

	public ActionSheetManager(AppActivity activity) {
		this.activity = activity;
	}

	public synchronized void dispose() {
		for(ActionSheet actionSheet : actionSheets.values()) {
			actionSheet.dispose();
		}

		actionSheets.clear();
	}

	public synchronized ActionSheet createActionSheet(CordovaWebView webView, String id, String title)  {
		// A null id is rejected because ids are the lookup keys.
		if(id == null) {
			throw new NullPointerException("id");
		}

		final ActionSheet actionSheet = new ActionSheet(activity, webView, id, title);

		// The new sheet is built before the old one is disposed; put then replaces the mapping.
		if(actionSheets.containsKey(id)) {
			actionSheets.get(id).dispose();
		}

		actionSheets.put(id, actionSheet);
		return actionSheet;
	}

	public synchronized ActionSheet getActionSheet(String id) {
		return actionSheets.get(id);
	}
}
