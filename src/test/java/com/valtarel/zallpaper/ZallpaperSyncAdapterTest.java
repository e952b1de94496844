/*
 * Runs the app's sync the way the system does and checks that it notifies only when the server
 * holds an id above the one stored as last seen. Each sync binds ZallpaperSyncService and calls
 * startSync on its binder with a context whose onFinished sets a flag. It then idles until the
 * flag is set, so the assertions run after the sync has completed.
 */
package com.valtarel.zallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.valtarel.zallpaper.activities.MainActivity;
import com.valtarel.zallpaper.sync.ZallpaperSyncService;
import com.valtarel.zallpaper.utitlities.PrefManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ZallpaperSyncAdapterTest {

    private Process server;

    @After
    public void stopServer() throws Exception {
        TestApp.stop(server);
    }

    /** Runs one sync as Android does: through the binder that ZallpaperSyncService hands it. */
    private void sync(Application app) throws Exception {
        // Makes the call look as if it came from the system, as the sync manager's calls do.
        ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
        AtomicBoolean finished = new AtomicBoolean();
        // asInterface turns the service's binder into the sync-adapter interface, the same path
        // the system takes.
        ISyncAdapter.Stub.asInterface(Robolectric.buildService(ZallpaperSyncService.class).create().get().onBind(new Intent()))
                .startSync(new ISyncContext.Stub() {
                    // Heartbeats are ignored; only the finish matters here.
                    @Override
                    public void sendHeartbeat() {
                    }

                    @Override
                    public void onFinished(SyncResult result) {
                        finished.set(true);
                    }
                }, app.getString(R.string.content_authority), new Account("Zallpaper", app.getString(R.string.sync_account_type)), new Bundle());
        // Waits for onFinished, up to idleUntil's 30-second limit.
        TestApp.idleUntil(finished::get);
    }

    @Test
    public void notifiesOnlyOfWallpapersNewerThanTheLastOneSeen() throws Exception {
        Application app = TestApp.app();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The server lists ids 2 and 1.
        server = TestApp.startServer(TestApp.images(2));
        new PrefManager(app).setLastItemId(2);
        // With 2 stored, no id is newer, so no notification is posted.
        sync(app);
        assertEquals(0, shadowOf(notifications).size());

        // With 1 stored, id 2 is newer, so one notification is expected.
        new PrefManager(app).setLastItemId(1);
        sync(app);
        // The content intent is a PendingIntent; its shadow gives back the wrapped intent, which
        // must open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }
}
