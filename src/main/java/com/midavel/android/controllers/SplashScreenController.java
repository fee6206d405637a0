package com.midavel.android.controllers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.classes.IFirstStartObserver;
import com.midavel.android.classes.IFirstStartSubject;
import com.midavel.android.context.SliderContext;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.web.IAuthObserver;
import com.midavel.android.web.IAuthSubject;
import com.google.inject.Singleton;

/**
 * Full-screen cover from the start until the first page is up, during login and while the app
 * reloads; a spinner while the login runs, and a small loader with a line of text (the theme
 * download percentage). Callable from any thread; the views change on the UI thread.
 */
@Singleton
public class SplashScreenController extends Controller implements IAuthObserver, IFirstStartObserver {

    private FrameLayout splash;
    private ProgressBar progress;
    private TextView loader;

    /**
     * Puts the (hidden) cover on top of the activity's root container; call after setContentView.
     */
    @Override
    public void configure() {
        // Call once: each call adds another cover to rootContainer.
        Activity activity = getActivity();
        splash = new FrameLayout(activity);
        // takes the touches meant for the views below
        splash.setClickable(true);
        // Stays hidden until show() is called.
        splash.setVisibility(View.GONE);

        progress = new ProgressBar(activity);
        progress.setVisibility(View.GONE);
        splash.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        loader = new TextView(activity);
        // 16 dp in pixels; at density 2.0 this is 32 px.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        loader.setPadding(padding, padding, padding, padding);
        loader.setTextColor(Color.WHITE);
        // Translucent black (alpha 0xaa), so the white text stays readable over any background.
        loader.setBackgroundColor(0xaa000000);
        loader.setVisibility(View.GONE);
        // Both views are centered, so the loader covers the spinner when both show.
        splash.addView(loader, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        ((ViewGroup) activity.findViewById(R.id.rootContainer)).addView(splash,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void show() {
        // The background is set before showing, so the cover never appears with a stale one.
        // bringToFront keeps it above views added to the container after configure.
        getActivity().runOnUiThread(() -> {
            updateBackground();
            splash.setVisibility(View.VISIBLE);
            splash.bringToFront();
        });
    }

    public void hide() {
        getActivity().runOnUiThread(() -> splash.setVisibility(View.GONE));
    }

    /**
     * After a rotation: the loading background has its own image for landscape.
     */
    public void rebuild() {
        getActivity().runOnUiThread(this::updateBackground);
    }

    /**
     * The app's loading background over white, so the cover is opaque without one.
     */
    private void updateBackground() {
        // Read on every show and rebuild, so a config changed since configure is used.
        AppConfig.ControllerSettings.LoadingBackground background = ((SliderContext) getActivity()).getAppConfig().controllerSettings.loadingBackground;
        Drawable drawable = AppConfig.createBackgroundConsideringLandscapeOrientation(getActivity().getResources(),
                background.color, background.image, background.imageLandscape);
        AndroidCompatibility.setViewBackground(splash, new LayerDrawable(new Drawable[] { new ColorDrawable(Color.WHITE), drawable }));
    }

    public void showPopupLoader(final String text) {
        getActivity().runOnUiThread(() -> {
            loader.setText(text);
            loader.setVisibility(View.VISIBLE);
        });
    }

    public void setPopupLoaderText(final String text) {
        // Leaves visibility as it is.
        getActivity().runOnUiThread(() -> loader.setText(text));
    }

    public void hidePopupLoader() {
        getActivity().runOnUiThread(() -> loader.setVisibility(View.GONE));
    }

    private void showProgress(final boolean visible) {
        // visible is captured by the lambda, which runs later on the UI thread.
        getActivity().runOnUiThread(() -> progress.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    @Override
    public void onStartAuth() {
        showProgress(true);
    }

    @Override
    public void onFinishAuth(IAuthSubject authSubject) {
        showProgress(false);
    }

    @Override
    public void throwSuccessAuthCallback(IAuthSubject authSubject, String json) {
    }

    @Override
    public void throwFailCallback(IAuthSubject authSubject, String json) {
        // A failure hides the spinner whether or not onFinishAuth follows; hiding twice does no
        // harm.
        showProgress(false);
    }

    @Override
    public void onStartLoad() {
        // The first-start load shows the same spinner as the login.
        showProgress(true);
    }

    @Override
    public void onFinishLoad() {
        showProgress(false);
    }

    @Override
    public void onFailLoad() {
        showProgress(false);
    }

    @Override
    public void throwSuccessAuthCallback(IFirstStartSubject subject) {
    }
}
