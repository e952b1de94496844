/*
 * Keeps a static reference to the running Application, set in onCreate, so other classes can reach
 * it and its context. It also lazily builds a single analytics tracker from an XML configuration
 * and sends one screen-view hit when the tracker is first created.
 */
package com.valtarel.zallpaper.application;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valtarel.zallpaper.R;

public class ZallpaperApplication extends Application {

    /**
     * Null until onCreate runs, so getInstance and getAppContext depend on the Application having
     * been created.
     */
    private static ZallpaperApplication sInstance;
    private Tracker mTracker;

    public static ZallpaperApplication getInstance() {
        return sInstance;
    }

    public static Context getAppContext() {
        return sInstance.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker; later calls return the
     * same instance.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
            // send initial hit to the tracker
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        return mTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }
}
