/*
 * Builds a ZallpaperAuthenticator in onCreate and returns its binder from onBind, so each client
 * that binds reaches that authenticator.
 */
package com.valtarel.zallpaper.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ZallpaperAuthenticatorService extends Service {

    private ZallpaperAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new ZallpaperAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
