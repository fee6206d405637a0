/*
 * Drawer layout that decides touch interception around a web view. With no web view set it never
 * intercepts. With a drawer open it intercepts only in a band near that drawer's inner edge, so
 * other touches reach the content.
 */
package com.midavel.android.classes;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.midavel.android.AppActivity;
import com.midavel.android.web.WebView;

public class DrawerLayoutWebView extends DrawerLayout {
    private boolean isDisallowIntercept;
    private WebView webView;

    public DrawerLayoutWebView(Context context) {
        super(context);
    }

    public DrawerLayoutWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayoutWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Stored because the parent gives no way to read the request back, and dispatchTouchEvent
        // depends on it.
        isDisallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // multi-touch events are dispatched with interception temporarily allowed
        if (ev.getPointerCount() > 1 && isDisallowIntercept) {
            // Interception is allowed again for this one event and the child's request is then
            // restored, so this layout's onInterceptTouchEvent still runs for two-finger gestures.
            requestDisallowInterceptTouchEvent(false);
            boolean actionHandled = super.dispatchTouchEvent(ev);
            requestDisallowInterceptTouchEvent(true);
            return actionHandled;
        } else{
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result;

        if (webView != null) {
            AppActivity activity = AppActivity.instance;

            boolean isLeftDrawerOpen = activity.drawerController.isOpenLeft();
            boolean isRightDrawerOpen = activity.drawerController.isOpenRight();

            if(isLeftDrawerOpen || isRightDrawerOpen) {
                float x = event.getX();

                int width = activity.getDrawerLayout().getWidth();
                int height = activity.getDrawerLayout().getHeight();
                int leftDrawerWidth =  activity.getDrawerView("leftDrawer").getWidth();
                int rightDrawerWidth =  activity.getDrawerView("rightDrawer").getWidth();

                int displayWidth = activity.displayInfo.getFullWidth();
                int displayHeight = activity.displayInfo.getFullHeight();
                boolean isLandscape = activity.displayInfo.isOrientationLandscape();

                // The band is a quarter of the layout width in portrait and of its height in
                // landscape; for a 1080-wide portrait layout it is 270 pixels.
                int bandWidth;

                if(!isLandscape) {
                    bandWidth = (int) (width * 0.25);
                } else {
                    bandWidth = (int) (height * 0.25);
                }

                // For the left drawer, a touch qualifies when x is at least the drawer width minus
                // the band, so an 800-pixel drawer with a 270 band needs x >= 530. For the right
                // drawer, x must be at most the display extent minus the drawer width plus the
                // band; in landscape the full display height is that extent. Other touches are
                // never intercepted.
                result = (isLeftDrawerOpen && x >= (leftDrawerWidth - bandWidth))
                        || (isRightDrawerOpen && ((!isLandscape && x <= (displayWidth - rightDrawerWidth + bandWidth)) || (isLandscape && x <= (displayHeight - rightDrawerWidth + bandWidth))))
                        ? super.onInterceptTouchEvent(event) : false;
            } else {
                result = super.onInterceptTouchEvent(event);
            }
        } else {
            result = false;
        }

        return result;
    }
}
