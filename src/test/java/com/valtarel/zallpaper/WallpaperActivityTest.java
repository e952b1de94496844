/*
 * Opens WallpaperActivity on a served image and saves it with the save menu item. It then opens
 * the saved copy from disk and sets it as the system wallpaper. Both openings go through open,
 * which waits until the image view holds a drawable, so the menu actions run on a loaded image.
 */
package com.valtarel.zallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.widget.ImageView;

import com.valtarel.zallpaper.activities.WallpaperActivity;
import com.valtarel.zallpaper.adapter.WallpaperAdapterDisk;
import com.valtarel.zallpaper.model.ImageData;
import com.valtarel.zallpaper.model.ImageInfo;
import com.valtarel.zallpaper.utitlities.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {

    private Process server;

    @After
    public void stopServer() throws Exception {
        TestApp.stop(server);
    }

    private Activity open(Intent intent) throws Exception {
        // The given intent's extras decide whether the activity shows a served image or a file on
        // disk.
        Activity activity = Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
        ImageView image = activity.findViewById(R.id.wallpaper_image);
        TestApp.idleUntil(() -> image.getDrawable() != null);
        return activity;
    }

    @Test
    public void savesAServerWallpaperForDownloadedThenSetsTheSavedOne() throws Exception {
        File folder = TestApp.images(1);
        server = TestApp.startServer(folder);
        // The server serves files under /files/ by file name, on the port that startServer passes.
        String url = "http://localhost:8765/files/" + folder.getName() + "-1.png";
        Activity remote = open(new Intent(TestApp.app(), WallpaperActivity.class)
                .putExtra("Zallpaper", new ImageInfo(1, "one", url, url)));
        shadowOf(remote).clickMenuItem(R.id.action_save);
        // No idling follows the click, so the save must be done when the click returns, and
        // exactly one saved image is expected.
        ArrayList<ImageData> saved = Utility.getImageFiles();
        assertEquals(1, saved.size());
        assertTrue(new File(saved.get(0).getThumbnailLocation()).exists());

        Activity local = open(new Intent(TestApp.app(), WallpaperActivity.class)
                .putExtra(WallpaperAdapterDisk.ADAPTER_NAME, WallpaperAdapterDisk.class.getSimpleName())
                .putExtra(WallpaperAdapterDisk.IMAGE_LOCATION, saved.get(0).getImageLocation()));
        shadowOf(local).clickMenuItem(R.id.action_set_wallpaper);
        // Robolectric's WallpaperManager shadow records the bitmap set for the system flag, so a
        // non-null bitmap means the wallpaper was set.
        assertNotNull(shadowOf(WallpaperManager.getInstance(local)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }
}
