/*
 * Robolectric tests of the Downloaded tab, taken as the second fragment MainActivity holds, using
 * the TestApp helpers to launch, idle, stop and create sample images. One test walks the storage
 * permission flow: the request, the rationale snackbar, a permanent denial whose action opens the
 * app settings, then a grant that shows the empty layout. Another copies two images into the app
 * folder and checks the grid, the intent a tap starts, and the banner hiding when no ad loads. The
 * last checks that the column menu item changes the landscape span and stores the choice.
 */
package com.valtarel.zallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valtarel.zallpaper.adapter.WallpaperAdapterDisk;
import com.valtarel.zallpaper.utitlities.PrefManager;
import com.valtarel.zallpaper.utitlities.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadedFragmentTest {

    /**
     * Order matters: assertArrayEquals compares the requested permissions in order, and answer
     * sets the rationale flag on index 0 only.
     */
    private static final String[] READ_WRITE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Activity activity;
    private View tab;

    @After
    public void idle() throws Exception {
        TestApp.stop(null);
    }

    private void launch(String... deniedPermissions) throws Exception {
        activity = TestApp.launch(deniedPermissions).get();
        // Index 1 is taken as the Downloaded fragment; the snackbar, the grid and the banner are
        // looked up in its root view.
        tab = ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(1).getView();
    }

    private String snackbarText() {
        return ((TextView) tab.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    private void answer(boolean askAgain) {
        // true models a plain denial and false a denial with "don't ask again". Only the read
        // permission's flag is set.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_WRITE[0], askAgain);
        // 2001 is the request code the first test expects the fragment to use.
        activity.onRequestPermissionsResult(2001, READ_WRITE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        TestApp.idle();
    }

    @Test
    public void asksForStorageAndHandlesEachAnswer() throws Exception {
        // The fragment is expected to ask for both permissions on start, with request code 2001.
        launch(READ_WRITE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2001, request.requestCode);
        assertArrayEquals(READ_WRITE, request.requestedPermissions);
        // An interrupted request answers with empty arrays: nothing to do.
        activity.onRequestPermissionsResult(2001, new String[0], new int[0]);

        // A plain denial must show the rationale text in the tab's snackbar.
        answer(true);
        assertEquals(activity.getString(R.string.permission_warning_write_read_rationale), snackbarText());
        // A permanent denial must turn the snackbar action into a link to this app's details page
        // in Settings.
        answer(false);
        tab.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.valtarel.zallpaper", settings.getDataString());

        // The grant is recorded in the shadow first, so that any later permission check agrees
        // with the result. With no images saved, the empty layout must then show.
        shadowOf(TestApp.app()).grantPermissions(READ_WRITE);
        activity.onRequestPermissionsResult(2001, READ_WRITE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, tab.findViewById(R.id.no_data_layout).getVisibility());
    }

    @Test
    public void listsSavedWallpapersOpensThemAndHidesTheBannerWithoutAd() throws Exception {
        // Copies the two sample images into the app folder, the folder Utility.getImageFiles
        // lists. No thumbnails are copied.
        File saved = TestApp.images(2);
        Utility.getAppDirectory().mkdirs();
        for (File image : saved.listFiles()) {
            Files.copy(image.toPath(), new File(Utility.getAppDirectory(), image.getName()).toPath());
        }
        launch();
        RecyclerView grid = tab.findViewById(R.id.wallpaperView);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, tab.findViewById(R.id.no_data_layout).getVisibility());

        // Tapping the first cell must start an activity with the image path and the thumbnail path
        // derived from it.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        File image = new File(opened.getStringExtra(WallpaperAdapterDisk.IMAGE_LOCATION));
        assertTrue(image.exists());
        // Only the thumbnail path is compared, since no thumbnail file exists.
        assertEquals(Utility.getThumbnailFile(image).getPath(), opened.getStringExtra(WallpaperAdapterDisk.THUMB_LOCATION));

        // With no ad server here, the load fails after some seconds.
        View banner = tab.findViewById(R.id.downloaded_adView);
        // Visible until the ad callback fires, so this check must run before any idling.
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Keeps the looper running until the failure callback sets the banner to GONE.
        TestApp.idleUntil(() -> banner.getVisibility() == View.GONE);
    }

    @Test
    @Config(qualifiers = "land")
    public void columnButtonFlipsTheSpanInLandscape() throws Exception {
        launch();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        TestApp.idle();
        RecyclerView grid = tab.findViewById(R.id.wallpaperView);
        // In landscape with the default single-column setting the span starts at 2. The menu item
        // must then store true and switch the span to 3.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Delivers the click through the activity, just as a tap on the menu item would.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(R.id.action_cols_downloaded));
        assertTrue(new PrefManager(activity).isDoubleColumnList());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
