/*
 * Keeps one ZallpaperSyncAdapter in a static field that every instance of this service shares.
 * onCreate builds it once, under a static lock, with the application context, and onBind returns
 * its binder. onBind relies on onCreate having already set the field.
 */
package com.valtarel.zallpaper.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class ZallpaperSyncService extends Service {
    private static ZallpaperSyncAdapter sZallpaperSyncAdapter = null;
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        Log.d("ZallpaperSyncService", "onCreate - ZallpaperSyncService");
        // The lock stops two concurrent onCreate calls from each building an adapter.
        synchronized (sSyncAdapterLock) {
            if (sZallpaperSyncAdapter == null) {
                Log.d("ZallpaperSyncService", "newSyncAdapter");
                sZallpaperSyncAdapter = new ZallpaperSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sZallpaperSyncAdapter.getSyncAdapterBinder();
    }
}
