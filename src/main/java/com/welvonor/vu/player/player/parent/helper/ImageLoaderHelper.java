package com.welvonor.vu.player.player.parent.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads the panel's logo and background with Glide.
 */
public class ImageLoaderHelper {

    public interface ImageLoadCallback {
        /**
         * success: every given URL loaded; isFromCache: all of them came from Glide's caches.
         */
        void onComplete(boolean success, boolean isFromCache);
    }

    /**
     * Preloads both URLs (null or empty ones are skipped), then calls the callback once on the
     * main thread. With no URL at all it is called at once with (false, false).
     */
    public static void loadImages(Context context, String logoUrl, String bgUrl, final ImageLoadCallback callback) {
        int count = (isEmpty(logoUrl) ? 0 : 1) + (isEmpty(bgUrl) ? 0 : 1);
        if (count == 0) {
            callback.onComplete(false, false);
            return;
        }
        final AtomicInteger pending = new AtomicInteger(count);
        final AtomicBoolean allLoaded = new AtomicBoolean(true);
        final AtomicBoolean allCached = new AtomicBoolean(true);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        RequestListener<Drawable> listener = new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                           DataSource dataSource, boolean isFirstResource) {
                if (dataSource != DataSource.MEMORY_CACHE && dataSource != DataSource.DATA_DISK_CACHE
                        && dataSource != DataSource.RESOURCE_DISK_CACHE) {
                    allCached.set(false);
                }
                done();
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                        boolean isFirstResource) {
                allLoaded.set(false);
                allCached.set(false);
                done();
                return false;
            }

            private void done() {
                if (pending.decrementAndGet() == 0) {
                    final boolean success = allLoaded.get();
                    final boolean fromCache = success && allCached.get();
                    mainHandler.post(() -> callback.onComplete(success, fromCache));
                }
            }
        };
        // The application's request manager is not paused when a screen stops, so the callback
        // always comes.
        RequestManager glide = Glide.with(context.getApplicationContext());
        if (!isEmpty(logoUrl)) {
            glide.load(logoUrl).listener(listener).preload();
        }
        if (!isEmpty(bgUrl)) {
            glide.load(bgUrl).listener(listener).preload();
        }
    }

    /**
     * Shows url in view; fallbackRes shows when the URL is empty or fails, and also while the
     * image loads when showPlaceholder is true.
     */
    public static void loadLogo(Context context, ImageView view, String url, boolean showPlaceholder, int fallbackRes) {
        if (isEmpty(url)) {
            glide(context).clear(view);
            view.setImageResource(fallbackRes);
            return;
        }
        RequestBuilder<Drawable> request = glide(context).load(url).error(fallbackRes);
        if (showPlaceholder) {
            request = request.placeholder(fallbackRes);
        }
        request.into(view);
    }

    /**
     * Sets url as the background of view; fallbackRes when the URL is empty or fails.
     */
    public static void loadBackground(Context context, final View view, String url, final int fallbackRes) {
        if (isEmpty(url)) {
            glide(context).clear(view);
            view.setBackgroundResource(fallbackRes);
            return;
        }
        glide(context).load(url).into(new CustomViewTarget<View, Drawable>(view) {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                view.setBackground(resource);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                view.setBackgroundResource(fallbackRes);
            }

            @Override
            protected void onResourceCleared(Drawable placeholder) {
                // The loaded drawable may be reused by Glide once cleared, so it is not kept.
                view.setBackgroundResource(fallbackRes);
            }
        });
    }

    /**
     * Initializes Glide ahead of the first load.
     */
    public static void prewarm(Context context) {
        Glide.get(context);
    }

    /**
     * Glide for the context; a destroyed activity falls back to the application, since Glide
     * refuses to start loads for it.
     */
    private static RequestManager glide(Context context) {
        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
            return Glide.with(context.getApplicationContext());
        }
        return Glide.with(context);
    }

    private static boolean isEmpty(String url) {
        return url == null || url.trim().isEmpty();
    }
}
