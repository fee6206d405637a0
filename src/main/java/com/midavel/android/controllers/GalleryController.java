/*
 * Shows a photo gallery in a full-screen PopupWindow over the current page's web view. configure
 * builds the window, sizes it to the screen and makes outside touches dismiss it. show fills it
 * with a ViewPager, page indicator and the requested photos on the UI thread. rebuild resizes the
 * window, for example after a configuration change, and rebuildShow shows it again. configure must
 * run before rebuild, rebuildShow or hide, because those use the window without a null check.
 */
package com.midavel.android.controllers;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.gallery.CirclePageIndicator;
import com.midavel.android.gallery.GalleryPagerAdapter;
import com.midavel.android.web.WebViewFragment;
import com.google.inject.Singleton;

@Singleton
public class GalleryController extends Controller {

    private PopupWindow mWindow;

    private ViewPager imageViewPager;
    private CirclePageIndicator imageViewIndicator;

    public GalleryController() {
        super();
    }


    @Override
    public void configure() {
        Rect r = new Rect();
        Window w = getActivity().getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);

        mWindow = new PopupWindow(getActivity());
        // A background drawable is set so that touches outside the popup are delivered to the
        // interceptor below.
        mWindow.setBackgroundDrawable(new BitmapDrawable());
        mWindow.setTouchable(true);
        mWindow.setOutsideTouchable(true);
        mWindow.setTouchInterceptor(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // Outside touches dismiss the window and are consumed; all other touches go on to
                // the gallery views.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        updatePopupWindowSize();

    }

    public boolean isShowing() {
        return mWindow != null && mWindow.isShowing();
    }

    public void show(final Parameters parameters) {


        // Before configure has run, show does nothing.
        if (mWindow != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    final SliderContext activity = ((SliderContext) getActivity());
                    try {
                        // A new layout, pager and indicator are inflated on every show, replacing
                        // the previous popup content.
                        LinearLayout imageGalleryLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.image_gallery, null);

                        imageViewPager = (ViewPager) imageGalleryLayout.findViewById(R.id.pager);
                        imageViewIndicator = (CirclePageIndicator) imageGalleryLayout.findViewById(R.id.indicator);

                        mWindow.setContentView(imageGalleryLayout);

                        GalleryPagerAdapter adapter = new GalleryPagerAdapter(parameters.photos);

                        imageViewPager.setAdapter(adapter);
                        // Keeps two pages on each side of the current one alive so neighbouring
                        // photos are ready while swiping.
                        imageViewPager.setOffscreenPageLimit(2);
                        imageViewIndicator.setViewPager(imageViewPager, 0);


                        // Finds the first photo whose URL equals default_photo. With no match, or
                        // with the default empty photos array, the index stays -1 and the pager
                        // stays on the first page.
                        int index = -1;
                        for (int i = 0; i < parameters.photos.length; i++) {
                            GalleryPagerAdapter.Photo p = parameters.photos[i];
                            if (p.url.equals(parameters.default_photo)) {
                                index = i;
                                break;
                            }
                        }

                        if (index >= 0) {
                            imageViewPager.setCurrentItem(index);
                        }

                    } catch (Exception e) {
                        // A failure while building the content is only printed, and the window is
                        // still shown below with whatever content it already had.
                        e.printStackTrace();
                    }

                    Rect r = new Rect();
                    Window w = getActivity().getWindow();
                    w.getDecorView().getWindowVisibleDisplayFrame(r);
                    mWindow.setAnimationStyle((R.style.Animation));

                    // The popup is anchored to the current page's web view and is shown only when
                    // that page is a WebViewFragment; otherwise nothing appears.
                    if (activity.getNavigator().getCurrentPage() instanceof WebViewFragment) {
                        WebViewFragment webViewFragment = (WebViewFragment) activity.getNavigator().getCurrentPage();
                        mWindow.showAtLocation(webViewFragment.getWeb(), Gravity.CENTER | Gravity.FILL_HORIZONTAL | Gravity.FILL_VERTICAL, 0, 0);
                    }


                }
            });

        }
    }

    public void rebuild() {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                updatePopupWindowSize();

                Rect r = new Rect();
                Window w = getActivity().getWindow();
                w.getDecorView().getWindowVisibleDisplayFrame(r);
                mWindow.setAnimationStyle((R.style.Animation));
            }
        });
    }

    /**
     * A fresh DisplayInfo is built so the size reflects the current metrics instead of the ones
     * captured at an earlier construction.
     */
    private void updatePopupWindowSize() {

        DisplayInfo displayInfo = new DisplayInfo(getActivity());
        mWindow.setWidth(displayInfo.getWidth());
        mWindow.setHeight(displayInfo.getHeight());
    }

    /**
     * Unlike show, this does not post to the UI thread, so it must be called from the UI thread.
     */
    public void rebuildShow() {
        SliderContext activity = (SliderContext) getActivity();

        if (activity.getNavigator().getCurrentPage() instanceof WebViewFragment) {
            WebViewFragment webViewFragment = (WebViewFragment) activity.getNavigator().getCurrentPage();
            mWindow.showAtLocation(webViewFragment.getWeb(), Gravity.CENTER | Gravity.FILL_HORIZONTAL | Gravity.FILL_VERTICAL, 0, 0);
        }

    }

    public void hide() {
        mWindow.dismiss();
    }


    /**
     * Holds the photos for show and the URL of the photo to open first. The defaults give no
     * photos and no match.
     */
    public static class Parameters {
        public GalleryPagerAdapter.Photo[] photos = new GalleryPagerAdapter.Photo[0];
        public String default_photo = "";
    }

}
