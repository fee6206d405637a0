/*
 * Acts as the main activity shell. On first creation it configures injected controllers, loads the
 * built-in AppConfig and finds the toolbar, root container and drawer views. setupInterface later
 * builds the screen from the site map on the UI thread: it enables the drawers, places web-view
 * fragments in them, applies action bar visibility and slider locks, then pushes the main page
 * through the Navigator and hides the splash. Registering as a configuration observer makes every
 * config change repaint the toolbar background. Screen configuration changes rebuild the gallery
 * and splash and are re-posted on the events Herald.
 */
package com.midavel.android.context;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.app.AppStarter;
import com.midavel.android.app.SiteMap;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.classes.DrawerLayoutWebView;
import com.midavel.android.controllers.ActionBarController;
import com.midavel.android.controllers.AppConfigHelper;
import com.midavel.android.controllers.DisplayInfo;
import com.midavel.android.controllers.DrawerLayoutController;
import com.midavel.android.controllers.GalleryController;
import com.midavel.android.controllers.JsSelectPickerController;
import com.midavel.android.controllers.NotificationController;
import com.midavel.android.controllers.PassVarConroller;
import com.midavel.android.controllers.SplashScreenController;
import com.midavel.android.events.Herald;
import com.midavel.android.fragments.Fragments;
import com.midavel.android.functional.Fn;
import com.midavel.android.helpers.AdapterHelper;
import com.midavel.android.helpers.CordovaPlugins;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.net.HttpUrlPicassoDownloader;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.web.WebViewFragment;
import com.google.inject.Inject;
import com.squareup.picasso.Picasso;

import roboguice.activity.RoboActionBarActivity;
import roboguice.event.EventManager;

public class SliderContext extends RoboActionBarActivity implements AppConfig.ConfigurationObserver {
    /**
     * setupInterface and onAppConfigChanged both reach the UI thread through this reference, so it
     * must be non-null before either runs; onCreate only does its setup while it is still null.
     */
    public static AppActivity instance = null;

    /**
     * onConfigurationChanged posts a ConfigurationChange here once the controllers have been
     * rebuilt.
     */
    public final Herald events = new Herald();
    public DisplayInfo displayInfo;

    /**
     * Assigned only on onCreate's setup path; reloadAppConfig calls through it.
     */
    protected AppConfigHelper mAppConfigHelper;
    /**
     * setupInterface throws NullPointerException if this is still null when its runnable runs.
     */
    protected SiteMap siteMap;

    @Inject public EventManager mEventManager;
    @Inject public App mApp;
    @Inject public SplashScreenController mSplashController;
    @Inject public Pref mPref;
    @Inject public ActionBarController mActionBarController;
    @Inject public GalleryController mGalleryController;
    @Inject public NotificationController mNotificationController;
    @Inject public CordovaPlugins mCordovaPlugins;
    @Inject public PassVarConroller mPassVarConroller;
    @Inject public AppStarter mAppStarter;
    @Inject public JsSelectPickerController mJsSelectPickerController;
    @Inject public AdapterHelper mAdapterHelper;
    @Inject public DrawerLayoutController drawerController;

    /**
     * setupInterface reads useActionBar, slider and the navigation bar background from this
     * config.
     */
    private  AppConfig appConfig;

    private DrawerLayoutWebView drawerLayout;
    private FrameLayout rightDrawer;
    private FrameLayout leftDrawer;
    private FrameLayout rootContainer;

    private Navigator navigator;
    private Picasso picasso;

    private Toolbar toolbar;
    /**
     * Created with this activity during field initialization, which happens before onCreate runs.
     */
    private final CustomButtonFactory buttonFactory = new CustomButtonFactory(this);


    public Navigator getNavigator()
    {
        // The Navigator is created on the first call and reused after that.
        if (navigator == null) {
            navigator = new Navigator(this);
        }
        // Runs on every call, not only the first, so each caller gets refreshed navigator views.
        navigator.updateViews();
        return this.navigator;
    }

    public Picasso getPicasso()
    {
        // One Picasso instance with the custom HTTP downloader is built lazily; onCreate forces it
        // early so later calls share it.
        if (this.picasso == null) {
            this.picasso = new Picasso.Builder(this)
                    .downloader(new HttpUrlPicassoDownloader())
                    .build();
        }
        return this.picasso;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        displayInfo = new DisplayInfo(this);
        picasso = getPicasso();

        // All view and controller setup is skipped when an instance already exists, which leaves
        // appConfig, toolbar and the drawer fields null on that path.
        if(instance == null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The hardware-acceleration window flag is only set on API 11 and later.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }

            drawerController.configure();
            mSplashController.configure();

            // The helper receives the splash controller, so that controller is configured first.
            appConfig = AppConfigHelper.loadBuiltin(this);
            mAppConfigHelper = new AppConfigHelper(this, appConfig, mSplashController);

            rootContainer = (FrameLayout)findViewById(R.id.rootContainer);

            toolbar = (Toolbar) findViewById(R.id.new_actionbar);
            // This toolbar becomes the support action bar that setupInterface later shows or
            // hides.
            setSupportActionBar(toolbar);

            mActionBarController.configure();
            mGalleryController.configure();
            mNotificationController.configure();
            mJsSelectPickerController.configure();

            drawerLayout = (DrawerLayoutWebView) findViewById(R.id.drawer_layout);
            leftDrawer = (FrameLayout) findViewById(R.id.left_drawer);
            rightDrawer = (FrameLayout) findViewById(R.id.right_drawer);

            // The drawers start locked; setupInterface unlocks them according to the slider
            // settings.
            drawerController.lockDrawers();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        navigator.updateContextMenuSizes();
        mGalleryController.rebuild();
        mSplashController.rebuild();

        // A visible gallery is hidden and shown again so it is redrawn with the rebuilt layout.
        if(mGalleryController.isShowing()) {
            mGalleryController.hide();
            mGalleryController.rebuildShow();
        }

        events.post(new ConfigurationChange(newConfig));
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public DrawerLayoutWebView getDrawerLayout() {
        return drawerLayout;
    }

    public FrameLayout getDrawerView(String drawerSide) {
        // Any value other than exactly "leftDrawer" returns the right drawer, so "LeftDrawer"
        // gives the right one; a null argument throws.
        return drawerSide.equals("leftDrawer") ? leftDrawer : rightDrawer;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public void reloadAppConfig(final Fn.VoidProcedure postCallback) {
        // mAppConfigHelper must already have been created by onCreate.
        mAppConfigHelper.reload(postCallback);
    }

    public void setupInterface() {
        // The whole setup runs as one UI-thread task posted through AppActivity.instance.
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(siteMap == null) {
                    throw new NullPointerException("siteMap");
                }

                // A drawer is enabled only when the site map defines a page for that side.
                if(siteMap.getLeft() != null) {
                    drawerController.enableLeftDrawer();
                }

                if(siteMap.getRight() != null) {
                    drawerController.enableRightDrawer();
                }

                mSplashController.hidePopupLoader();

                if (getAppConfig().appSettings.useActionBar) {
                    getSupportActionBar().show();
                } else {
                    getSupportActionBar().hide();
                }

                getAppConfig().registerConfigurationObserver(SliderContext.this);
                // Called once right after registering so the toolbar background is applied now
                // rather than on the first config change.
                onAppConfigChanged();

                // Create menu button and define listener
                ButtonSetting menuButtonSetting = new ButtonSetting("menu");
                menuButtonSetting.position = ButtonSetting.Position.LEFT;
                mActionBarController.addView(ActionBarController.ButtonType.LEFT, buttonFactory.getButtonFromSettings(menuButtonSetting));

                if(mActionBarController != null && mActionBarController.getLeftButton() != null) {
                    mActionBarController.getLeftButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            drawerController.openLeft();
                        }
                    });
                }

                WebViewFragment leftFragment = null;
                WebViewFragment rightFragment = null;

                // The right fragment is built only inside this branch. A site map with main and
                // right pages but no left one enables the right drawer but gives it no fragment.
                if (siteMap.getMain() != null && siteMap.getLeft() != null) {
                    leftFragment = new WebViewFragment(UrlRecognizer.getFinalURL(siteMap.getLeft()),
                            AppActivity.instance);
                    drawerController.getFragments().addForType(Fragments.ItemType.LEFT, leftFragment);

                    if (siteMap.getRight() != null) {
                        rightFragment = new WebViewFragment(UrlRecognizer.getFinalURL(siteMap.getRight()),
                                AppActivity.instance);
                        drawerController.getFragments().addForType(Fragments.ItemType.RIGHT, rightFragment);
                    }
                }

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                if (leftFragment != null) {
                    transaction.replace(R.id.left_drawer, leftFragment, "left");
                }

                if (rightFragment != null) {
                    transaction.replace(R.id.right_drawer, rightFragment, "right");
                }

                // Lock the drawers that are disabled in the slider settings
                AppConfig.Slider slider = getAppConfig().slider;
                // For example, enableLeft true and enableRight false gives app-lock left false and
                // right true, then unlockLeft(true) and unlockRight(false).
                drawerController.setAppLockLeftDrawer(!slider.enableLeft);
                drawerController.setAppLockRightDrawer(!slider.enableRight);
                drawerController.unlockLeftDrawer(slider.enableLeft);
                drawerController.unlockRightDrawer(slider.enableRight);

                transaction.addToBackStack(null);
                // Allowing state loss lets the commit go through even after the activity state is
                // saved; the drawer fragments may then be missing after a state restore.
                transaction.commitAllowingStateLoss();

                // Open the start page from the site map
                WebViewFragment cordovaActivityStart = new WebViewFragment(UrlRecognizer.getFinalURL(siteMap.getMain()),
                        AppActivity.instance);

                // Select page design depending on preferences
                boolean useModernDesign = mPref.getSiteMap(mPref.getServer()).isModernB24Style();
                cordovaActivityStart.setBx24ModernStyleFlag(useModernDesign);

                // getNavigator refreshes its views before the main page is added; the splash is
                // hidden only after the page is queued.
                getNavigator().addPage(cordovaActivityStart);
                mSplashController.hide();
            }
        });
    }

    @Override
    public void onAppConfigChanged() {
        // The drawable is built on the calling thread from the configured color, image and
        // large-screen image; only applying it to views is posted to the UI thread.
        AppConfig.ControllerSettings.NavigationBarBackground bg = this.getAppConfig().controllerSettings.navigationBarBackground;
        final Drawable drawable = AppConfig.createBackgroundConsideringLargeScreens(
				AppActivity.instance.getResources(),
				bg.color,
				bg.image,
				bg.imageLarge);

        AppActivity.instance.runOnUiThread(() -> setNavigationBarBackground(drawable));
    }

    final void setNavigationBarBackground(Drawable drawable) {
        // The toolbar always gets the background.
        AndroidCompatibility.setViewBackground(this.toolbar, drawable);

        // The root container also gets the background, but only when the app's package name
        // matches this fixed value.
        if (getPackageName().equals("com.bitrix24.android")) {
            AndroidCompatibility.setViewBackground(this.rootContainer, drawable);
        }
    }

}
