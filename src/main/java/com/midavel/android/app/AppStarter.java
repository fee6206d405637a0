package com.midavel.android.app;

import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.auth.BitrixMobileAuthForm;
import com.midavel.android.cache.Html5_ApplicationCache;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.functional.Fn;
import com.midavel.android.helpers.UrlRecognizer;
import com.google.inject.Singleton;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prepares and starts bitrix24 Android App.
 * Saves site configuration into Pref instance
 */
@Singleton
public class AppStarter {
	public void execute(URL serverUrl, JSONObject responseJson, final Fn.VoidUnary<SiteMap.Status> callback) {
		// Every result goes through this wrapper so the stored auth status always matches the
		// SiteMap status before the caller's callback runs.
		final Fn.VoidUnary<SiteMap.Status> callbackWrapper = new Fn.VoidUnary<SiteMap.Status>() {
			@Override
			public void apply(SiteMap.Status status) {
				// Update authorization state
				AppActivity.instance.mPref.setAuthStatus(status == SiteMap.Status.SUCCESS);

				if (callback != null) callback.apply(status);
			}
		};

		final SiteMap siteMap = new SiteMap( serverUrl, responseJson );
		// On an invalid site map the progress is hidden, the user is sent back to edit this server
		// and navigation is cleared.
		if (siteMap.getStatus() != SiteMap.Status.SUCCESS) {
			AppActivity.instance.setProgressVisibility(View.GONE);
			callbackWrapper.apply(siteMap.getStatus());

			// show warning about invalid responce
			String messageBoxTitle = Utils.getResourceString( R.string.accountDataMessageBoxTitle );
			MessageBoxFragment.show(messageBoxTitle, Utils.getResourceString(R.string.errorInvalidDataFromServer));
			BitrixMobileAuthForm.editUser(serverUrl.toString());
			AppActivity.instance.getNavigator().clear();
		}
		else {
			AppActivity.instance.setProgressVisibility(View.GONE);

			final Pref pref = AppActivity.instance.mPref;
			pref.setCheckUrl(siteMap.getCheckoutUrlPath());
			pref.setLastSuccessUrl( serverUrl.toString() );
			UrlRecognizer.clearCache();
			Utils.asyncSendStatistic();

			// Must run before saveSiteMap, because the check compares against the site map stored
			// last time; saving first would hide every change.
			if (cacheableStuffChanged(siteMap, pref)) {
				// clear cache
				Html5_ApplicationCache.clearAll(AppActivity.instance);
			}

			try {
				pref.saveSiteMap( siteMap );
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callbackWrapper.apply(SiteMap.Status.SUCCESS);
			// The site map is saved a second time after setServer on the UI thread, and the app
			// starts only after that.
			AppActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pref.setServer( siteMap.getServer() );
					try {
						pref.saveSiteMap(siteMap);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					AppActivity.instance.startApp( siteMap );
				}
			});
		}
	}

	/**
	 * Check if something important has changed since last success run
	 * @param siteMap Response from server
	 * @param pref Persistent data from default shared preferences
	 * @return true if cache or web code should be cleared
	 */
	private boolean cacheableStuffChanged(SiteMap siteMap, Pref pref) {
		boolean needToClearAppCache = false;
		// The previous site map is looked up per server, so switching servers compares against
		// that server's own history.
		final SiteMap prevSiteMap = pref.getSiteMap(siteMap.getServer());
		if (prevSiteMap == null)
			// no site map stored for this server yet
			needToClearAppCache = true;

		if (prevSiteMap != null) {
			// remove caches of page contents when a page url or the style changed
			boolean leftPageDifferent = !stringsAreEqualOrBothNull(siteMap.getLeft(), prevSiteMap.getLeft());
			boolean rightPageDifferent = !stringsAreEqualOrBothNull(siteMap.getRight(), prevSiteMap.getRight());
			boolean startPageDifferent = !stringsAreEqualOrBothNull(siteMap.getMain(), prevSiteMap.getMain());
			boolean styleChangedAlot = siteMap.isModernB24Style() != prevSiteMap.isModernB24Style();
			if (leftPageDifferent || rightPageDifferent || startPageDifferent || styleChangedAlot) {
				needToClearAppCache = true;
			}
		}
		return needToClearAppCache;
	}

	private boolean stringsAreEqualOrBothNull(String one, String another) {
		// Null-safe equality: null equals only null.
		return (one == null && another == null) ||
				(one != null && another != null && one.equals(another));
	}
}
