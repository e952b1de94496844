/*
 * MainActivity calls initializeSyncAdapter, which registers the account and a six-hourly periodic
 * sync; the framework then runs onPerformSync on a background thread. That method fetches page 1
 * of the wallpaper list synchronously through the shared Volley queue, using a RequestFuture, and
 * parses it with Utility.parseJson. It compares the first item's id with the id PrefManager stores
 * and posts a notification that opens MainActivity only when that id is higher. Failures are
 * logged and counted as I/O errors for the framework.
 */
package com.valtarel.zallpaper.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.RequestFuture;
import com.valtarel.zallpaper.R;
import com.valtarel.zallpaper.activities.MainActivity;
import com.valtarel.zallpaper.model.ImageInfo;
import com.valtarel.zallpaper.network.VolleySingleton;
import com.valtarel.zallpaper.utitlities.PrefManager;
import com.valtarel.zallpaper.utitlities.Utility;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Looks for wallpapers newer than the last item id that the Explore tab stored, and posts a
 * notification when there are some.
 */
public class ZallpaperSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = ZallpaperSyncAdapter.class.getSimpleName();
    /**
     * Six hours in seconds, the unit addPeriodicSync takes: 21600.
     */
    private static final long SYNC_INTERVAL_SECONDS = 6 * 60 * 60;
    /**
     * The id is fixed, so a later sync replaces the earlier notification instead of adding a
     * second one.
     */
    private static final int NEW_WALLPAPERS_NOTIFICATION_ID = 3000;

    public ZallpaperSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Adds the app's account if it is missing and sets its periodic sync going.
     */
    public static void initializeSyncAdapter(Context context) {
        // The same name and type on every call give an equal Account, so repeated calls address
        // the one account.
        Account account = new Account(context.getString(R.string.app_name), context.getString(R.string.sync_account_type));
        String authority = context.getString(R.string.content_authority);
        // Does nothing when the account is already there.
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        // A value of 1 marks the account as syncable for the authority. setSyncAutomatically lets
        // the system run syncs, the periodic one included, without an explicit request.
        ContentResolver.setIsSyncable(account, authority, 1);
        ContentResolver.setSyncAutomatically(account, authority, true);
        ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, SYNC_INTERVAL_SECONDS);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        Context context = getContext();
        RequestFuture<JSONArray> future = RequestFuture.newFuture();
        // Only page 1 is fetched, because the check reads just the first item, which the code
        // treats as the newest.
        String url = context.getString(R.string.media_url_zallpaper) + "&page=1";
        // Method 0 is GET. The future serves as both listener and error listener, so future.get
        // either returns the array or throws with the Volley error.
        VolleySingleton.getInstance().getRequestQueue().add(new JsonArrayRequest(0, url, null, future, future));
        try {
            // Blocks the sync thread for up to 30 seconds. A timeout throws and lands in the
            // catch, like a network or JSON failure.
            ArrayList<ImageInfo> wallpapers = Utility.parseJson(future.get(30, TimeUnit.SECONDS));
            // Example: with stored id 120, a first id of 125 posts the notification, while an
            // empty list or a first id of 120 or lower posts nothing. The stored id is never
            // changed here, so the check repeats on each sync until the Explore tab stores a newer
            // id.
            if (!wallpapers.isEmpty() && wallpapers.get(0).getId() > new PrefManager(context).getLastItemId()) {
                PendingIntent openApp = PendingIntent.getActivity(context, 0,
                        new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(NEW_WALLPAPERS_NOTIFICATION_ID, new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(context.getString(R.string.new_wallpapers_title))
                        .setContentText(context.getString(R.string.new_wallpapers_text))
                        .setContentIntent(openApp)
                        .setAutoCancel(true)
                        .build());
            }
        } catch (Exception e) {
            Log.e(TAG, "Sync failed", e);
            // Counting an I/O error tells the sync framework that the run failed, so it can retry
            // later.
            syncResult.stats.numIoExceptions++;
        }
    }
}
