package cz.dornetix.tools;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * The static front of {@link ImageCache}: one cache for the whole app, set up by initApp.
 */
public class Image extends ImageCache {
    /**
     * Both fields are set only by initApp. Every static method below needs them.
     */
    private static Image instance = null;
    private static Context applicationContext = null;

    public static class CacheOptions {
        private boolean autorelease = true;

        /**
         * @param autorelease the memory cache is emptied by the cache itself when the system
         *                    runs low on memory; off when the app does it
         */
        public CacheOptions setAutorelease(boolean autorelease) {
            this.autorelease = autorelease;
            return this;
        }
    }

    /** One image to show: {@code Image.set(url).to(imageView)}. */
    public static class ImageRequest {
        private final String url;

        private ImageRequest(String url) {
            this.url = url;
        }

        public void to(ImageView imageView) {
            getInstance().setImageToImageView(url, imageView, ANIMATION_DEFAULT, null);
        }
    }

    private Image(Context context) {
        super(context);
    }

    /**
     * options must not be null. Calling this again replaces the instance. With autorelease it also
     * registers another set of callbacks, while the earlier ones stay registered.
     */
    public static synchronized void initApp(Application app, CacheOptions options) {
        applicationContext = app.getApplicationContext();
        instance = new Image(applicationContext);
        if (options.autorelease) {
            app.registerComponentCallbacks(new ComponentCallbacks2() {
                @Override
                public void onTrimMemory(int level) {
                    // UI_HIDDEN and higher levels mean the UI is gone or memory is getting short.
                    // The lower running levels keep the cache.
                    if (level >= TRIM_MEMORY_UI_HIDDEN) {
                        releaseCache();
                    }
                }

                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                }

                @Override
                public void onLowMemory() {
                    releaseCache();
                }
            });
        }
    }

    /**
     * Synchronized with initApp, so a caller on another thread sees the instance it set.
     */
    public static synchronized Image getInstance() {
        if (instance == null) {
            // Fails here with a message saying what to call, instead of somewhere inside the
            // cache.
            throw new NullPointerException("Image not initialized, make sure to call Image.initApp first!");
        }
        return instance;
    }

    /**
     * Does not touch the cache. Only to() needs initApp to have run.
     */
    public static ImageRequest set(String url) {
        return new ImageRequest(url);
    }

    /** The bitmap from memory, the disk cache or the web, in that order; blocks while it downloads. */
    public static Bitmap load(String url) {
        // The application context is passed, not the caller's, so no activity is held by a
        // download.
        return getInstance().getImage(url, applicationContext);
    }

    /** Downloads into the disk cache; blocks until done. */
    public static Bitmap download(String url) {
        return getInstance().downloadImage(url, applicationContext);
    }

    public static boolean isDownloaded(String url) {
        return getInstance().isImageStored(url);
    }

    public static boolean isCached(String url) {
        return getInstance().isImageCached(url);
    }

    public static void deleteCache() {
        getInstance().deleteDiskCache(applicationContext);
    }

    public static void releaseCache() {
        getInstance().releaseMemoryCache();
    }

    public static void cleanCache() {
        getInstance().cleanDiskCache(applicationContext);
    }
}
