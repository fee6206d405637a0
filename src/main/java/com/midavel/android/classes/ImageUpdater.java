/*
 * Loads bitmaps by URL into image views. It first tries a cache-only storage on the calling
 * thread; on a miss it uses one background worker and a storage that can download. Both storages
 * come from CacheManager, with or without the memory layer. The silent path can compare the view's
 * URL tag so a view never gets an image meant for another URL, and it fades the image in; update()
 * instead toggles a progress bar and error text.
 */
package com.midavel.android.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.cache.storage.AbstractStorage;
import com.midavel.android.functional.Fn;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageUpdater {

    /**
     * The default conversion wraps the bitmap in a BitmapDrawable built from the context's
     * resources.
     */
    private static final DrawableFactory DEFAULT_DRAWABLE_FACTORY = new DrawableFactory() {
        @Override
        public Drawable createDrawable(Context context, Bitmap bitmap) {
            return new BitmapDrawable(context.getResources(), bitmap);
        }
    };

    private final AbstractStorage cacheOnlyStorage;
    private final AbstractStorage downloadingStorage;
    /**
     * A single worker thread, so background loads run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public static interface DrawableFactory {
        public Drawable createDrawable(Context context, Bitmap bitmap);
    }

    /**
     * DISABLE skips comparing the view's URL tag with the requested URL.
     */
    public static enum TagChecking {
        ENABLE, DISABLE,
    }

    public ImageUpdater() {
        this(false);
    }

    public ImageUpdater(boolean enableMemoryCache) {
        this.cacheOnlyStorage = enableMemoryCache ? CacheManager.getMemDiskStorage() : CacheManager.getDiskStorage();
        this.downloadingStorage = enableMemoryCache ? CacheManager.getMemDiskHttpStorage() : CacheManager.getDiskHttpStorage();
    }

    public void updateSilently(final String url, final ImageView imageView, final TagChecking tagChecking) {
        updateSilently(url, imageView, tagChecking, DEFAULT_DRAWABLE_FACTORY);
    }

    public void updateSilently(final String url, final ImageView imageView, final TagChecking tagChecking, final DrawableFactory drawableFactory) {
        final Fn.Procedure<Boolean> imageViewMatchesUrl = new Fn.Procedure<Boolean>() {
            @Override
            public Boolean call() {
                // The check runs lazily, so the background task sees the tag as it is when the
                // download finishes, not when the task was queued.
                return tagChecking == TagChecking.DISABLE ||
                        avatarImageViewUrl(imageView).equals(url);
            }
        };

        Bitmap bitmap = cacheOnlyStorage.get(url, Bitmap.class);

        if (bitmap == null) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    // Runs on the worker thread; fadeIn then posts the view change to the UI
                    // thread.
                    Bitmap bitmap = downloadingStorage.get(url, Bitmap.class);
                    if (bitmap != null && imageViewMatchesUrl.call()) {
                        fadeIn(imageView, drawableFactory.createDrawable(AppActivity.instance, bitmap));
                    }
                }
            });
        } else {
            // On a cache hit the drawable is set at once on the caller's thread, with no fade, so
            // the caller must be on the UI thread.
            if (tagChecking == TagChecking.DISABLE || imageViewMatchesUrl.call()) {
                imageView.setImageDrawable(drawableFactory.createDrawable(AppActivity.instance, bitmap));
            }
        }
    }

    private void fadeIn(final ImageView imageView, final Drawable drawable) {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cross-fades from the current drawable, or from black if the view has none, to
                // the new one over the duration set in the resource integer.
                TransitionDrawable crossFader = new TransitionDrawable(new Drawable[]{
                        imageView.getDrawable() != null ? imageView.getDrawable() : (new ColorDrawable(Color.BLACK)),
                        drawable
                });
                crossFader.setCrossFadeEnabled(true);

                imageView.setImageDrawable(crossFader);

                int transitionDuration = Utils.getResourceInteger(R.integer.avatarFadeInOnUploadMilliseconds);
                crossFader.startTransition(transitionDuration);
            }
        });
    }

    private static final String avatarImageViewUrl(ImageView imageView) {
        String url = (String) imageView.getTag(R.id.imageUpdaterUrlTag);
        // A missing tag becomes the empty string so equals() never sees null; such a view matches
        // only an empty URL.
        if (url == null) {
            url = "";
        }
        return url;
    }

    /**
     * On a cache miss the image is hidden and the progress bar shown while the worker loads. On
     * failure the error text is shown if one is given, and the progress bar is hidden either way.
     */
    public void update(final String url, final ImageView imageView, final ProgressBar progressBar, final TextView errorText) {
        if (!updateFromCache(url, imageView, progressBar)) {
            imageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = downloadingStorage.get(url, Bitmap.class);

                    AppActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                                imageView.setVisibility(View.VISIBLE);
                            } else if (errorText != null) {
                                errorText.setText(R.string.error_load_image);
                                errorText.setVisibility(View.VISIBLE);
                            }
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
    }

    public void updateFromCacheSilently(String url, ImageView imageView) {
        Bitmap bitmap = cacheOnlyStorage.get(url, Bitmap.class);
        // Unlike updateSilently, this always checks the tag and never downloads.
        if (bitmap != null && avatarImageViewUrl(imageView).equals(url)) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns true on a cache hit after showing the image and hiding the progress bar; on a miss
     * it changes nothing.
     */
    public boolean updateFromCache(String url, ImageView imageView, ProgressBar progressBar) {
        Bitmap bitmap = cacheOnlyStorage.get(url, Bitmap.class);

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        return bitmap != null;
    }
}
