/*
 * Shows a full-width PopupWindow that lists the entries of the "items" array from the JSON given
 * to setData, placed just below the status and action bars. setData must come before build. build
 * creates the window and adapter inside a Runnable posted to the UI thread, so show does nothing
 * until that Runnable has run. Later build calls without force only swap the adapter's array and
 * notify it, while hide, isShow and refresh act on the same window.
 */
package com.midavel.android.widgets;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.adapters.ContextMenuAdapter;
import com.midavel.android.controllers.DisplayInfo;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContextMenu {

	private ContextMenuAdapter mMenuAdapter = null;
	private ListView mListView;
	private PopupWindow mMenuWindow;
	private AppActivity mActivity;
	private WebViewFragment mFragment;
	private JSONObject mData;

	public ContextMenu(AppActivity activity, WebViewFragment webFragment){
		mActivity = activity;
		mFragment = webFragment;
	}

	public void setData(JSONObject data){
		mData = data;
	}

	public JSONObject getData(){
		return mData;
	}

	public PopupWindow getMenuWindow(){
		return mMenuWindow;
	}

	/**
	 * With force true, or when no window exists yet, the views, the window and the adapter are all
	 * recreated; otherwise the existing adapter is updated in place on the calling thread.
	 */
	public void build(Boolean force){
		if(mMenuWindow == null || force){
			mActivity.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					View menuView = mActivity.getLayoutInflater().inflate(R.layout.list_menu, null);
					RelativeLayout menuContainer = (RelativeLayout) menuView.findViewById(R.id.menuContainer);
					mListView = (ListView) menuView.findViewById(R.id.list);
					DisplayInfo displayInfo = new DisplayInfo(mActivity);

					mMenuWindow = new PopupWindow(mActivity);
					// A non-null background is what lets outside touches dismiss a PopupWindow on
					// older platform versions.
					mMenuWindow.setBackgroundDrawable(new BitmapDrawable());
					mMenuWindow.setTouchable(true);
					mMenuWindow.setOutsideTouchable(true);
					mMenuWindow.setFocusable(true);

					// Must follow the assignment above, since updateSize reaches the window
					// through getMenuWindow.
					updateSize(displayInfo);

					// Tapping the container around the list closes the menu.
					menuContainer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mMenuWindow.dismiss();
						}
					});

					mMenuAdapter = new ContextMenuAdapter(mActivity, mFragment);
					JSONArray jsonArray = null;

					try {
						jsonArray = mData.getJSONArray("items");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					mMenuWindow.setContentView(menuView);

					mMenuAdapter.setData(jsonArray);
					mListView.setAdapter(mMenuAdapter);

					mMenuWindow.setAnimationStyle(R.style.Animation);
				}
			});
		}else{
			JSONArray jsonArray = null;

			try {
				jsonArray = mData.getJSONArray("items");
				mMenuAdapter.setData(jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Runs even when "items" could not be read, so the list redraws with its previous
			// array.
			mMenuAdapter.notifyDataSetChanged();
		}
	}

	public void show(){
		// Shows only once built, when not already visible, and when the adapter's array has at
		// least one entry.
		if(mMenuWindow != null && !mMenuWindow.isShowing() && mMenuAdapter.getData().length() > 0){
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mMenuWindow.setAnimationStyle(R.style.Animation);
					int yPosition = 0;
					if(mActivity.getSupportActionBar().isShowing()){
						// Example: a 24 px status bar and a 56 px action bar put the menu's top at
						// y = 80; with the action bar hidden it sits at 0.
						yPosition = mActivity.displayInfo.getStatusBarHeight() + mActivity.getSupportActionBar().getHeight();
					}

					mMenuWindow.showAtLocation(mFragment.getWeb(), Gravity.TOP, 0, yPosition);
				}
			});
		}
	}

	public void hide(){
		if(mMenuWindow != null && mMenuWindow.isShowing()){
			mMenuWindow.dismiss();
		}
	}

	public boolean isShow(){
		boolean isShow = false;
		if(mMenuWindow != null && mMenuWindow.isShowing()){
			isShow = true;
		}

		return isShow;
	}

	/**
	 * hide dismisses at once, but show posts to the UI thread, so the window reopens after this
	 * method returns.
	 */
	public void refresh(){
		hide();
		show();
	}

	public void updateSize(DisplayInfo displayInfo){
		this.getMenuWindow().setWidth(displayInfo.getWidth());
		int yOffset = 0;
		if(mActivity.getSupportActionBar().isShowing()){
			yOffset = displayInfo.getStatusBarHeight() + mActivity.getSupportActionBar().getHeight();
		}
		// Uses the same offset that show uses for y, so the window ends at the display's bottom
		// edge: a 1920 px display with an 80 px offset gives 1840.
		this.getMenuWindow().setHeight(displayInfo.getHeight() - yOffset);
	}
}
