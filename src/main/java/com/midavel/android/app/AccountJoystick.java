/*
 * Shows a draggable floating control over the site pages and switches between the site and the
 * account list. The view is inflated once, when the class loads, and `show()` attaches it again
 * each time, resets the drag state, reads the screen metrics and wires three buttons. One button
 * hides the control, opens the accounts fragment, locks the drawers and registers `showSite`. On
 * the back key, `showSite` reverses each of these steps and unregisters itself. All state is
 * static and shared between `show()`, the listeners and the touch handler.
 */
package com.midavel.android.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.accounts.BitrixMobileAccountsFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.view.ViewUtils;

public class AccountJoystick {
	/**
	 * Read when the class first loads, and the initializers below depend on it, so the class must
	 * not be touched before `AppActivity.instance` is set.
	 */
	private static AppActivity activity=AppActivity.instance;
	static LayoutInflater layoutInflater=(LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	/**
	 * The view is inflated once with no parent; every `show()` reattaches this same instance
	 * instead of creating a new one.
	 */
	static View view=layoutInflater.inflate(R.layout.account_joystick,null);
	static RelativeLayout joystick;
	static ImageView openAccountList,updateAccount;
	static ImageView moveJoystick;
	/**
	 * True while the control is over the site, false while the account list is open; the open-list
	 * click and `showSite` switch it.
	 */
	public static boolean onPage;
	/**
	 * The offset between the finger and the control's top-left margins, captured on `ACTION_DOWN`,
	 * so the control keeps its grip point instead of jumping under the finger.
	 */
	static int deltaX,deltaY;
	static int screenWidth,screenHeight;
	static RelativeLayout.LayoutParams params;
	/**
	 * Stays 0 until the first layout pass fills it in, so a drag before then clamps only the left
	 * and top edges.
	 */
	static int movingViewWidth,movingViewHeight;
	static int statusBarHeight;
	
	/**
	 * Active only while the account list is open. It returns false for every other key and for the
	 * key-down of back, so those events pass through.
	 */
	public static AppActivity.KeyInterceptor showSite=new AppActivity.KeyInterceptor() {
		
		@Override
		public boolean interceptKey(int keyCode, KeyEvent keyEvent) {
			boolean consumed=false;
			if(keyEvent.getAction()==KeyEvent.ACTION_UP && keyCode==KeyEvent.KEYCODE_BACK) {
				onPage=true;
				
				TopmostFragments.hide(BitrixMobileAccountsFragment.class);
				activity.drawerController.unlockDrawers();
				AccountJoystick.show();
				// Unregistering here means later back presses on the site no longer reach this
				// interceptor.
				activity.unregisterKeyEventInterceptor(this);
				consumed=true;
			}
			return consumed;
		}
	};
	
	static public void show() {
		// Resetting these on each `show()` keeps stale values from a previous display, such as an
		// old screen size after rotation, from being used.
		deltaX=0; deltaY=0;
		screenWidth=0; screenHeight=0;
		movingViewWidth=0; movingViewHeight=0;
		
		statusBarHeight=activity.displayInfo.getStatusBarHeight();
		
		ViewUtils.show(view,(ViewGroup)activity.findViewById(R.id.joystick_layout));
		joystick=(RelativeLayout)view.findViewById(R.id.joystick);
		openAccountList=(ImageView)view.findViewById(R.id.openAccountList);
		updateAccount=(ImageView)view.findViewById(R.id.updateAccount);
		moveJoystick=(ImageView)view.findViewById(R.id.moveJoystick);
		
		DisplayMetrics displaymetrics=new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth=displaymetrics.widthPixels;
        screenHeight=displaymetrics.heightPixels;
		
		ViewTreeObserver viewTreeObserver=joystick.getViewTreeObserver();
		// A new layout listener is added on every `show()`; each one keeps the size values current
		// after any relayout.
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				movingViewWidth=joystick.getWidth();
				movingViewHeight=joystick.getHeight();
			}
		});
		
		params=(RelativeLayout.LayoutParams)joystick.getLayoutParams();
		// The control starts 20 px from the top-left corner on every `show()`, whatever position
		// it was dragged to before.
		params.leftMargin=20;
		params.topMargin=20;
		joystick.setLayoutParams(params);
		
		openAccountList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onPage=false;
				
				ViewUtils.hide(view);
				TopmostFragments.show(BitrixMobileAccountsFragment.class);
				activity.drawerController.lockDrawers();
				activity.registerKeyEventInterceptor(showSite);
			}
		});
		
		updateAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BitrixMobileAccountsFragment.loadAccount(activity.mPref.getLastSuccessUrl());
			}
		});
		
		moveJoystick.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x=(int)event.getRawX();
				int y=(int)event.getRawY();
				
				switch(event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN: {
						// The params are read again on down, because `show()` or a relayout may
						// have replaced the instance stored in `params`.
						params=(RelativeLayout.LayoutParams)joystick.getLayoutParams();
						deltaX=x-params.leftMargin;
						deltaY=y-params.topMargin;
					}break;
					
					case MotionEvent.ACTION_MOVE: {
						params.leftMargin=x-deltaX;
						if(params.leftMargin<0) params.leftMargin=0;
						params.topMargin=y-deltaY;
						if(params.topMargin<0) params.topMargin=0;
						
						// Example: `screenWidth` 1080, control width 200, raw x 1000 and `deltaX`
						// 30 give a `leftMargin` of 970, which is clamped to 880.
						if((params.leftMargin+movingViewWidth)>screenWidth) params.leftMargin=screenWidth-movingViewWidth;
						
						// On xlarge screens the full height is the limit. On other screens the
						// status bar height is kept free as well: with height 1920, status bar 50
						// and control 200, the largest `topMargin` is 1670.
						if(isDeviceXLarge()) {
							if((params.topMargin+movingViewHeight)>screenHeight) params.topMargin=screenHeight-movingViewHeight;
						} else {
							if((params.topMargin+statusBarHeight+movingViewHeight)>screenHeight) {
								params.topMargin=screenHeight-statusBarHeight-movingViewHeight;
							}
						}
						
						joystick.setLayoutParams(params);
					}break;
				}
				
				// Returning true for every event keeps the whole gesture, including the moves,
				// coming to this handler.
				return true;
			}
		});
	}
	
	static public void hide() {
		ViewUtils.hide(view);
	}
	
	private static boolean isDeviceXLarge() {
	  // Only `SCREENLAYOUT_SIZE_XLARGE` yields true; large, normal and small layouts all fall
	  // through to false.
	  int screenSize=activity.getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK;
	  switch(screenSize) {
		  case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			  return true;
	  }
	  return false;
	}
}
