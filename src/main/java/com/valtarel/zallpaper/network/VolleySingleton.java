/*
 * On the first getInstance call, builds a Volley request queue tied to the application context and
 * an ImageLoader backed by an LruCache keyed by URL. The activities and the sync adapter all share
 * this one queue and cache.
 */
package com.valtarel.zallpaper.network;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.valtarel.zallpaper.application.ZallpaperApplication;

/**
 * One request queue and one image loader, with an in-memory bitmap cache, for the whole process.
 */
public class VolleySingleton {

    private static VolleySingleton sInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private VolleySingleton() {
        // The application context keeps the queue from holding any activity in memory.
        mRequestQueue = Volley.newRequestQueue(ZallpaperApplication.getAppContext());
        // An eighth of the heap, counted in kilobytes.
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are counted in kilobytes to match the capacity. Example: a 1080 by 1920
                // ARGB_8888 bitmap is 8,294,400 bytes and counts as 8100, and a 256 MB heap gives
                // a capacity of 32768.
                return bitmap.getByteCount() / 1024;
            }
        };
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * synchronized, so the sync thread and the UI thread cannot both create an instance.
     */
    public static synchronized VolleySingleton getInstance() {
        if (sInstance == null) {
            sInstance = new VolleySingleton();
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
