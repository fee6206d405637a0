/*
 * Builds and drives a custom action bar view. configure inflates the layout, caches its child
 * views and installs it as the hidden custom view of the support action bar, then clears the
 * top-slot fragments in the registry returned by getFragments. addButtons is the per-page entry
 * point: it chooses between the drawer menu button and the page's own left button, and it routes
 * the page's right button either into the action bar or into a bottom panel of web and list pages.
 * Most title, description, icon and button methods post their view changes to the UI thread
 * through runOnUiThread or View.post. setNotificationUrl rebuilds the message and notification
 * popups inside the notifications strip and marks the controller as initialised.
 */
package com.midavel.android.controllers;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.android.fragments.ButtonPopupFragment;
import com.midavel.android.fragments.Fragments;
import com.midavel.android.fragments.IFragment;
import com.midavel.android.fragments.ListFragment;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.view.ViewUtils;
import com.midavel.android.web.WebViewFragment;
import com.google.inject.Singleton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

@Singleton
public class ActionBarController extends Controller {

    /**
     * Last gravity applied by setNotificationsGravity, either "right" or "center"; it stays null
     * until that method handles one of them, and being static it is shared across instances.
     */
    public static String gravityNotifications;
    View mActionBar;
    LinearLayout mNotifications;
    TextView mTitle, pageDescription;
    ImageView logoTitle, contextMenuIcon;
    LinearLayout titleBar;
    /**
     * Containers inside the inflated bar that hold the left and right buttons; addView and the
     * remove methods add and take views from them.
     */
    private ViewGroup leftButtonContainer, rightButtonContainer;
    /**
     * Views currently treated as the left and right buttons; addView swaps them at once on the
     * calling thread, while removeLeftButton and removeRightButton clear them later on the UI
     * thread.
     */
    private View rightButton, leftButton;
    /**
     * Set once setNotificationUrl has built the informers; callers can reset it through
     * setAlreadyInit.
     */
    boolean mAlreadyInit = false;

    /**
     * The action bar stays hidden after this method, and clearInformers runs even when inflation
     * yields null, dropping any top-slot fragments already registered.
     */
    @Override
    public void configure() {
            mActionBar = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar, null);
            if (mActionBar != null) {
                leftButtonContainer = (ViewGroup) mActionBar.findViewById(R.id.leftButtonContainer);
                rightButtonContainer = (ViewGroup) mActionBar.findViewById(R.id.rightButtonContainer);
                titleBar = (LinearLayout) mActionBar.findViewById(R.id.titleLayout);
                logoTitle = (ImageView) mActionBar.findViewById(R.id.logoTitle);
                mTitle = (TextView) mActionBar.findViewById(R.id.pageTitle);
                pageDescription = (TextView) mActionBar.findViewById(R.id.pageDescription);
                contextMenuIcon = (ImageView) mActionBar.findViewById(R.id.contextMenuIcon);
                mNotifications = (LinearLayout) mActionBar.findViewById(R.id.notifications);
                // The activity must be a SliderContext, since its support action bar receives the
                // inflated view as its custom view.
                SliderContext activity = (SliderContext) getActivity();
                activity.getSupportActionBar().setCustomView(mActionBar);
                activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
                activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
                activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
                activity.getSupportActionBar().hide();
            }
        clearInformers();
    }

    /**
     * Selects which container and field addView works on.
     */
    public enum ButtonType {LEFT, RIGHT}

    /**
     * On the primary navigation layer the existing left button is rewired to open the left drawer;
     * on deeper layers the page's own left button replaces it, or removes it when null. The right
     * button goes to a bottom panel for web and list pages only when the resource flag, the saved
     * preference and the page's modern-style flag are all on and the page is not modal; otherwise
     * it goes into the action bar and the panel is hidden.
     */
    public void addButtons(IFragment fragment) {
        SliderContext activity = (SliderContext) getActivity();
        if (activity.getNavigator().isOnPrimaryLayer()) {
            // set menu button

            if(leftButton != null) {
                // The drawer controller is looked up at click time, and the drawer opens only when
                // it holds at least one left-type fragment.
                leftButton.setOnClickListener(v -> {
                    DrawerLayoutController drawerController = ((AppActivity) getActivity()).drawerController;
                    ArrayList<Fragment> menuFragments = drawerController.getFragments().getForType(Fragments.ItemType.LEFT);
                    if (menuFragments != null && !menuFragments.isEmpty()) {
                        drawerController.openLeft();
                    }
                });
            }
        } else {
            // set back button
            setLeftButton(fragment.getButtons().getLeft());
        }

        View pageRightButton = fragment.getButtons().getRight();
        if (pageRightButton != null) {
            // Web and list pages can host the right button in their own bottom panel; every other
            // page type always gets it in the action bar.
            if(fragment instanceof WebViewFragment){
                WebViewFragment webFragment = (WebViewFragment) fragment;
                if (activity.getResources().getBoolean(R.bool.usingModernStyleFlag)
                        && activity.mPref.getModernStyleFlag() && !webFragment.isModal()
                        && webFragment.getBx24ModernStyleFlag()) {
                    // A right button set by an earlier call is taken out of the action bar so the
                    // page's button appears only in the bottom panel.
                    if (getRightButton() != null) {
                        removeRightButton();
                    }
                    webFragment.setBottomPanelVisibility(true);
                    webFragment.setBottomPanelButton(pageRightButton);
                } else {
                    // The panel button is removed only when an action-bar right button is set;
                    // then the panel is hidden and the page's button moves into the action bar.
                    if (getRightButton() != null) {
                        webFragment.removeBottomPanelButton();
                    }
                    webFragment.setBottomPanelVisibility(false);
                    setRightButton(pageRightButton);
                }
            } else if(fragment instanceof ListFragment){
                ListFragment listFragment = (ListFragment) fragment;
                // Same three-flag test as the web branch, but list pages use the plural add and
                // remove panel methods.
                if (activity.getResources().getBoolean(R.bool.usingModernStyleFlag)
                        && activity.mPref.getModernStyleFlag() && !listFragment.isModal()
                        && listFragment.getBx24ModernStyleFlag()) {
                    if (getRightButton() != null) {
                        removeRightButton();
                    }
                    listFragment.setBottomPanelVisibility(true);
                    listFragment.addBottomPanelButtons(pageRightButton);
                } else {
                    if (getRightButton() != null) {
                        listFragment.removeBottomPanelButtons();
                    }
                    listFragment.setBottomPanelVisibility(false);
                    setRightButton(pageRightButton);
                }
            } else {
                 setRightButton(pageRightButton);
            }
        } else {
           // The check comes before removeRightButton, which clears rightButton at once on the UI
           // thread.
            if(getRightButton() != null) {
                if (fragment instanceof WebViewFragment) {
                    WebViewFragment webFragment = (WebViewFragment) fragment;
                    webFragment.removeBottomPanelButton();
                    webFragment.setBottomPanelVisibility(false);
                } else if (fragment instanceof ListFragment) {
                    ListFragment listFragment = (ListFragment) fragment;
                    listFragment.removeBottomPanelButtons();
                    listFragment.setBottomPanelVisibility(false);
                }
            }
           // Runs whether or not a panel was cleared; removeRightButton itself posts nothing when
           // no right button is set.
           removeRightButton();
        }
    }

    public View getLeftButton() {
        return leftButton;
    }

    public View getRightButton() {
        return rightButton;
    }

    /**
     * Under one fixed package name the bar is shown only if the current page's modern-style flag
     * is on and hidden otherwise; under any other package name it is shown. The current page is
     * cast to IFragment, so it must implement that interface.
     */
    public void showTitleBar() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (titleBar != null) {
                    if (AppActivity.instance.getPackageName().equals("com.bitrix24.android")) {
                        if (((IFragment) AppActivity.instance.getNavigator().getCurrentPage()).getBx24ModernStyleFlag()) {
                            titleBar.setVisibility(View.VISIBLE);
                        } else
                            titleBar.setVisibility(View.GONE);
                    } else
                        titleBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void hideTitleBar() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (titleBar != null)
                    titleBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Only "center" and "left" are handled; any other value leaves the layout untouched. A rule
     * subject of 0 removes that rule.
     */
    public void setTitleBarGravity(final String gravity) {
        // A null title bar skips posting entirely; the gravity string must be non-null because it
        // is compared inside the posted code.
        if (titleBar != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (gravity.equalsIgnoreCase("center")) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
                        // Clearing RIGHT_OF before adding CENTER_IN_PARENT keeps both rules from
                        // applying at once; the left branch does the reverse, placing the bar to
                        // the right of the left button container.
                        params.addRule(RelativeLayout.RIGHT_OF, 0);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        titleBar.setLayoutParams(params);
                    } else if (gravity.equalsIgnoreCase("left")) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                        params.addRule(RelativeLayout.RIGHT_OF, leftButtonContainer.getId());
                        titleBar.setLayoutParams(params);
                    }
                }
            });
        }
    }

    /**
     * All three strings must be non-null since each is compared with the empty string. An empty
     * title hides the whole title bar, an empty description hides only the description line, and
     * an empty callback hides the context-menu icon; for example ("Tasks", "", "") shows the bar
     * with just the title. Description visibility is set again here because setDescription posts
     * nothing when the text is unchanged.
     */
    public void setTitleBarParams(String title, String description, String callback) {
        setTitle(title);
        if (title.equalsIgnoreCase(""))
            hideTitleBar();
        else
            showTitleBar();

        setDescription(description);
        if (description.equalsIgnoreCase(""))
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageDescription.setVisibility(View.GONE);
                }
            });
        else
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageDescription.setVisibility(View.VISIBLE);
                }
            });

        setTitleCallback(callback);
    }

    /**
     * Does nothing unless the useInformers resource flag is on. The title bar is hidden only for
     * pages whose modern-style flag is off, so the informer strip takes its place. Unlike most
     * methods here it changes views directly instead of posting, so it has to run on the UI
     * thread.
     */
    public void showActionBarInformers() {
        if (AppActivity.instance.getResources().getBoolean(R.bool.useInformers)) {
            if (titleBar != null) {
                if (!((IFragment) AppActivity.instance.getNavigator().getCurrentPage())
                        .getBx24ModernStyleFlag())
                titleBar.setVisibility(View.GONE);
            }
            if (mNotifications != null) {
                if (mNotifications.getVisibility() != View.VISIBLE)
                    mNotifications.setVisibility(View.VISIBLE);
            }
            if (rightButton != null)
                rightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counterpart of showActionBarInformers without the useInformers check: the title bar returns
     * only for pages whose modern-style flag is off, and the strip is set to GONE.
     */
    public void hideActionBarInformers() {
        if (titleBar != null) {
            if (!((IFragment) AppActivity.instance.getNavigator().getCurrentPage())
                    .getBx24ModernStyleFlag())
                titleBar.setVisibility(View.VISIBLE);
        }
        if (mNotifications != null) {
            if (mNotifications.getVisibility() != View.GONE)
                mNotifications.setVisibility(View.GONE);
        }
    }

    public View getActionBar() {
        return mActionBar;
    }

    /**
     * The outer check skips posting when nothing is set; the check is repeated on the UI thread
     * because addView or another removal may change the field before the posted code runs.
     */
    public void removeRightButton() {
        if (rightButton != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rightButton != null) {
                        rightButtonContainer.removeView(rightButton);
                        rightButton = null;
                    }
                }
            });
    }

    /**
     * A null view removes the current right button; any other view replaces it through addView.
     */
    public void setRightButton(View right) {
        if (right == null) {
            removeRightButton();
        } else addView(ButtonType.RIGHT, right);
    }

    /**
     * Unlike removeRightButton, it always posts and checks the field only once, on the UI thread.
     */
    public void removeLeftButton() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (leftButton != null) {
                    leftButtonContainer.removeView(leftButton);
                    leftButton = null;
                }
            }
        });
    }

    public void setLeftButton(View left) {
        if (left == null) {
            removeLeftButton();
        } else addView(ButtonType.LEFT, left);
    }

    /**
     * The field switches immediately, so getLeftButton and getRightButton return the new view at
     * once, while the old view is removed and the new one shown later through the container's
     * message queue. The posted code reads the field again, so if another call replaces the button
     * first, the latest view is the one shown. A null view is ignored.
     */
    public void addView(ButtonType type, View current) {
        if (current != null) {
            if (type == ButtonType.LEFT) {
                // The previous view is captured before the swap so the posted code can still
                // remove it from the container.
                View previousLeftButton = leftButton;
                leftButton = current;
                leftButtonContainer.post(() -> {
                    if (previousLeftButton != null) {
                        leftButtonContainer.removeView(previousLeftButton);
                    }
                    if (leftButton != null) {
                        ViewUtils.show(leftButton, leftButtonContainer);
                    }
                });
            } else if (type == ButtonType.RIGHT) {
                View previousRightButton = rightButton;
                rightButton = current;
                rightButtonContainer.post(() -> {
                    if (previousRightButton != null) {
                        rightButtonContainer.removeView(previousRightButton);
                    }
                    if (rightButton != null) {
                        ViewUtils.show(rightButton, rightButtonContainer);
                    }
                });
            }
        }
    }

    /**
     * A null bitmap clears the image and sets the logo to GONE so it takes no space in the title
     * bar.
     */
    public void setTitleIcon(final Bitmap image) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (image != null) {
                    logoTitle.setImageBitmap(image);
                    logoTitle.setVisibility(View.VISIBLE);
                } else {
                    logoTitle.setImageBitmap(null);
                    logoTitle.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Posts nothing when the text already shown is equal, so repeated calls with the same title
     * also skip recolouring; on a change the colour is read from the app config's controller
     * settings.
     */
    public void setTitle(final String title) {
        if (!title.equals(mTitle.getText().toString())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTitle.setTextColor(AppActivity.instance.getAppConfig().controllerSettings.titleColor);
                    mTitle.setText(title);
                    if (title.equalsIgnoreCase(""))
                        mTitle.setVisibility(View.GONE);
                    else
                        mTitle.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Works like setTitle: an unchanged text posts nothing, and an empty text sets the description
     * line to GONE.
     */
    public void setDescription(final String description) {
        if (!description.equals(pageDescription.getText().toString())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageDescription.setTextColor(AppActivity.instance.getAppConfig().controllerSettings.titleColor);
                    pageDescription.setText(description);
                    if (description.equalsIgnoreCase(""))
                        pageDescription.setVisibility(View.GONE);
                    else
                        pageDescription.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * An empty callback hides the context-menu icon, but the title bar stays clickable either way.
     * Each call replaces the bar's click listener, and a click runs the callback only when the
     * current page is a WebViewFragment, passing null as the second argument.
     */
    public void setTitleCallback(final String callback) {
        if (callback.equalsIgnoreCase(""))
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contextMenuIcon.setVisibility(View.GONE);
                }
            });
        else
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contextMenuIcon.setVisibility(View.VISIBLE);
                }
            });
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment current = AppActivity.instance.getNavigator().getCurrentPage();
                if (current != null && current instanceof WebViewFragment)
                    ((WebViewFragment) current).executeCallback(callback, null);
            }
        });
    }

    /**
     * Returns a View visibility constant such as VISIBLE or GONE.
     */
    public int getNotificationsVisibility() {
        return mNotifications.getVisibility();
    }

    /**
     * Re-adding a button after removing it moves it to the end of the strip: "right" puts the
     * messages button last, and "center" puts the info button last. Any other value changes
     * nothing, gravityNotifications included.
     */
    public void setNotificationsGravity(final String gravity) {
        final RelativeLayout btnIm = (RelativeLayout) mActionBar.findViewById(R.id.btnIm);
        final RelativeLayout btnInfo = (RelativeLayout) mActionBar.findViewById(R.id.btnInfo);
        if (mNotifications != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (gravity.equalsIgnoreCase("right")) {
                        gravityNotifications = "right";
                        mNotifications.setGravity(Gravity.RIGHT);
                        mNotifications.removeView(btnIm);
                        mNotifications.addView(btnIm);
                    } else if (gravity.equalsIgnoreCase("center")) {
                        gravityNotifications = "center";
                        mNotifications.setGravity(Gravity.CENTER);
                        mNotifications.removeView(btnInfo);
                        mNotifications.addView(btnInfo);
                    }
                }
            });
        }
    }

    /**
     * The strip is made visible and old top-slot fragments are cleared before new ones are added,
     * so repeated calls replace rather than accumulate registry entries. Each non-empty URL
     * becomes a ButtonPopupFragment carrying its page, type and two badge drawables; it is
     * registered under TOP and replaces the contents of its button container. A null or empty URL
     * leaves that container unchanged, yet mAlreadyInit is still set.
     */
    public void setNotificationUrl(String messages_page, String notifications_page) {
        if (mNotifications != null) {
            mNotifications.setVisibility(View.VISIBLE);
            clearInformers();
            if (messages_page != null && !messages_page.isEmpty()) {
                ButtonPopupFragment imFragment = new ButtonPopupFragment(AppActivity.instance);
                Bundle bundle = new Bundle();
                bundle.putString("page", UrlRecognizer.getFinalURL(messages_page));
                bundle.putString("type", "chat");
                bundle.putInt("badge_on", R.drawable.ic_im_on);
                bundle.putInt("badge_empty", R.drawable.ic_im);
                imFragment.setArguments(bundle);
                getFragments().addForType(Fragments.ItemType.TOP, imFragment);
                FragmentTransaction transaction = AppActivity.instance.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.btnIm, imFragment);
                transaction.addToBackStack(null);
                // commitAllowingStateLoss lets the transaction go through even after the activity
                // state has been saved, at the cost of that change possibly being lost on restore.
                transaction.commitAllowingStateLoss();
            }
            if (notifications_page != null && !notifications_page.isEmpty()) {
                ButtonPopupFragment infoFragment = new ButtonPopupFragment(AppActivity.instance);
                Bundle bundle = new Bundle();
                bundle.putString("page", UrlRecognizer.getFinalURL(notifications_page));
                bundle.putString("type", "notification");
                bundle.putInt("badge_on", R.drawable.ic_info_on);
                bundle.putInt("badge_empty", R.drawable.ic_info);
                infoFragment.setArguments(bundle);
                getFragments().addForType(Fragments.ItemType.TOP, infoFragment);
                FragmentTransaction transaction = AppActivity.instance.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.btnInfo, infoFragment);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }
            showActionBarInformers();
            if (rightButton != null) rightButton.invalidate();
            mAlreadyInit = true;
        }
    }

    /**
     * Calls onDestroyView only on top-slot fragments that are WebViewFragment instances, then
     * drops the whole TOP entry from the registry map; no FragmentTransaction removes them here. A
     * missing entry leaves everything untouched.
     */
    private void clearInformers() {
        ArrayList<Fragment> items = getFragments().getForType(Fragments.ItemType.TOP);
        if (items != null) {
            for (Fragment item : items) {
                if (item instanceof WebViewFragment) {
                    WebViewFragment current = (WebViewFragment) item;
                    current.onDestroyView();
                }
            }
            getFragments().get().remove(Fragments.ItemType.TOP);
        }
    }

    /**
     * Only setNotificationUrl sets this to true within this class.
     */
    public void setAlreadyInit(boolean value) {
        mAlreadyInit = value;
    }

    public boolean isAlreadyInit() {
        return mAlreadyInit;
    }

    /**
     * Loads the icon through the activity's Picasso instance, starting the request on the UI
     * thread. The page always keeps the loaded bitmap, but the action bar shows it only if that
     * page is still current when loading ends; a failure clears the icon on both the page and the
     * bar, whichever page is current.
     */
    public void downloadAndCacheIcon(final WebViewFragment page, final String url) {
        final SliderContext activity = (SliderContext) getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getPicasso().load(UrlRecognizer.getFinalURL(url)).into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        page.setTitleIcon(bitmap);
                        if (activity.getNavigator().getCurrentPage() == page) {
                            setTitleIcon(bitmap);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        page.setTitleIcon(null);
                        setTitleIcon(null);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
            }
        });
    }
}
