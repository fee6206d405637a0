/*
 * Shows the stored account URLs in a list and routes each tap to one of three flows. In edit mode
 * a tap, or the add button, removes this fragment and opens the auth form to edit or add an
 * account. It first registers showAccountList so that releasing the back key brings the list back
 * once. Outside edit mode a tap, when the network is up, removes the fragment and loads the
 * account. A WebViewFragment page is pushed, then AppMapJson downloads the site's app map. On
 * success it starts the web app in that page; otherwise it shows an invalid-server message.
 */
package com.midavel.android.accounts;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app.AccountJoystick;
import com.midavel.android.auth.BitrixMobileAuthForm;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.net.DownloadAppMapJson;
import com.midavel.android.web.WebViewFragment;

import java.util.ArrayList;

import org.json.JSONObject;

public class BitrixMobileAccountsFragment extends AccountsListFragment
{
	/**
	 * Evaluated once when the class loads, so the shared activity must already be set by then.
	 * Later edit taps overwrite it.
	 */
	public static String selectedAccount = activity.mPref.getLastSuccessUrl();
	public static ArrayList<String> array = new ArrayList<String>();

	/**
	 * A one-shot handler: it consumes only the back key on release, then unregisters itself so
	 * later back presses go to other handlers.
	 */
	public static AppActivity.KeyInterceptor showAccountList = new AppActivity.KeyInterceptor() {
		@Override
		public boolean interceptKey(int keyCode, KeyEvent event) {
			boolean result = false;
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					result = true;
					TopmostFragments.show(BitrixMobileAccountsFragment.class);
					activity.drawerController.lockDrawers();
					activity.unregisterKeyEventInterceptor(this);
				}
			}
			return result;
		}
	};
	private AccountAdapterBitrixMobile adapter = new AccountAdapterBitrixMobile();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setRootViewResource(R.layout.portal_list);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setActionBarBackground(new ColorDrawable(Color.parseColor("#b30000")));

		// array is replaced just below by the list from storage, which is the same object
		// BitrixMobileAccounts keeps as accountList. Clearing it here also empties that shared
		// list.
		array.clear();
		adapter.clear();

		array = BitrixMobileAccounts.getArrayAccounts(activity);
		for (String s: array) {
			adapter.add(s);
		}

		getAccountList().setAdapter(adapter);
		// Shows the placeholder view when no account is stored.
		showOrNotDummy(array.isEmpty());
	}

	@Override
	public void setEditMode(boolean isEditButtonChecked) {
		adapter.setShowEditControls(isEditButtonChecked);
	}

	@Override
	public void onClickAddButton(View view) {
		activity.unregisterKeyEventInterceptor(AccountJoystick.showSite);
		// Registered before the fragment is removed, so backing out of the auth form reopens this
		// list.
		activity.registerKeyEventInterceptor(showAccountList);
		activity.getSupportActionBar().hide();
		activity.drawerController.closeSliders();
		activity.drawerController.lockDrawers();
		activity.getNavigator().clear();
		Utils.freezeThreadWhenInBackgroundAndWakeUpOnResume();
		isEditButtonChecked=false;
		adapter.setShowEditControls(isEditButtonChecked);
		activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
		BitrixMobileAuthForm.addNewUser();
	}

	@Override
	public void onClickItemList(AdapterView<?> parent, View view, int position, long id) {
		String account = (String)parent.getItemAtPosition(position);
		if (isEditButtonChecked == true) {
			selectedAccount = account;
			activity.unregisterKeyEventInterceptor(AccountJoystick.showSite);
			activity.registerKeyEventInterceptor(showAccountList);
			activity.getSupportActionBar().hide();
			activity.drawerController.closeSliders();
			activity.drawerController.lockDrawers();
			activity.getNavigator().clear();
			Utils.freezeThreadWhenInBackgroundAndWakeUpOnResume();
			isEditButtonChecked=false;
			adapter.setShowEditControls(isEditButtonChecked);
			activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
			BitrixMobileAuthForm.editUser(selectedAccount);
		}
		else {
			// Without a network the fragment stays in place and only a message box is shown.
			if(!activity.isNetworkAvailable()) {
				String messageBoxTitle = Utils.getResourceString(R.string.accountDataMessageBoxTitle);
				MessageBoxFragment.show(messageBoxTitle, Utils.getResourceString(R.string.noInternetConnection));
			}
			else {
				activity.unregisterKeyEventInterceptor(AccountJoystick.showSite);
				AccountJoystick.onPage = true;
				loadAccount(account);
				Utils.freezeThreadWhenInBackgroundAndWakeUpOnResume();
				isEditButtonChecked=false;
				adapter.setShowEditControls(isEditButtonChecked);
				activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
			}
		}
	}

	public static void loadAccount(String account) {
		// The page is added before the download starts because onPostExecute casts the navigator's
		// current page to WebViewFragment.
		WebViewFragment webFragment=new WebViewFragment("", activity);
		activity.getNavigator().addPage(webFragment);
		// The URL is trimmed and passed through Utils.makeValidUrl before the app map request.
		new AppMapJson().execute(Utils.makeValidUrl(account.trim()));
	}

	private static class AppMapJson extends DownloadAppMapJson {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity.setProgressVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(JSONObject content) {
			super.onPostExecute(content);
			// A null result counts as failure. The progress indicator is hidden on both paths.
			if (content != null) {
				BitrixMobileAuthForm.hideAuthForm();
				WebViewFragment webFragment=(WebViewFragment)activity.getNavigator().getCurrentPage();
				webFragment.fireStartApp(serverUrl.toString());
				activity.setProgressVisibility(View.GONE);
			}
			else {
				activity.setProgressVisibility(View.GONE);
				String messageBoxTitle = Utils.getResourceString(R.string.accountDataMessageBoxTitle);
				MessageBoxFragment.show(messageBoxTitle, Utils.getResourceString(R.string.errorInvalidServer));
			}
		}
	}
}
