/*
 * Drives the Explore tab's wallpaper grid against a local server process serving a temporary image
 * folder. The tests cover paging, refresh, the column toggle, taps on items, and the offline and
 * server-down snackbars. Each test starts its own server, launches the app, takes the first
 * fragment's grid, and steers it by scrolling, menu clicks and view clicks. idleUntil runs the
 * main looper until the grid, a toast or a snackbar shows the expected state. The server field is
 * stopped after every test, and a test that restarts the server stores the new process there so
 * that process is the one stopped.
 */
package com.valtarel.zallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valtarel.zallpaper.activities.MainActivity;
import com.valtarel.zallpaper.activities.WallpaperActivity;
import com.valtarel.zallpaper.model.ImageInfo;
import com.valtarel.zallpaper.utitlities.PrefManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExploreFragmentTest {

    /**
     * The running server process, or null in tests that start none; TestApp.stop accepts null.
     */
    private Process server;
    /**
     * Both are set by launch, or directly by the offline test that builds its own activity; the
     * helpers below read them, so they must be set first.
     */
    private Activity activity;
    private RecyclerView grid;

    /**
     * Runs even when a test fails: it idles the main looper briefly, then ends the server so the
     * next test can start one on the same port.
     */
    @After
    public void stopServer() throws Exception {
        TestApp.stop(server);
    }

    private void launch() throws Exception {
        activity = TestApp.launch().get();
        // The first fragment in the support manager is the Explore tab, as MainActivityTest
        // checks; its view exists because setup has already resumed the activity.
        View explore = ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0).getView();
        grid = explore.findViewById(R.id.wallpaperView);
    }

    private String name(int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, which
        // makes this throw, so callers read only positions on screen or check the holder first.
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_name)).getText().toString();
    }

    private void menu(int id) {
        // Runs pending main-thread work first, so the options menu reflects the steps before it.
        TestApp.idle();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        // Dispatches the item the way a tap on the action bar does, through the activity's menu
        // callback, so the fragment's handling runs as in the app.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    @Test
    public void pagesThroughTheServerAndRefreshes() throws Exception {
        File folder = TestApp.images(25);
        server = TestApp.startServer(folder);
        launch();
        TestApp.idleUntil(() -> grid.getAdapter().getItemCount() == 10);
        assertEquals(View.GONE, activity.findViewById(R.id.avLoadingIndicatorView).getVisibility());
        // Lets the row views bind before their text is read.
        TestApp.idle();
        assertEquals(folder.getName() + "-25", name(0));
        // Page 1 holds images 25 down to 16, newest first, and its highest id, 25, is what is
        // stored as the last item seen.
        assertEquals(25, new PrefManager(activity).getLastItemId());

        // A newer image shifts page 2 by one: its first item (id 16) is already shown.
        TestApp.addImage(folder, 26);
        grid.scrollBy(0, 100000);
        // With 26 images the server's page 2 holds ids 16 to 7; dropping the repeated 16 leaves
        // nine new items, so 10 + 9 = 19.
        TestApp.idleUntil(() -> grid.getAdapter().getItemCount() == 19);
        grid.scrollBy(0, 100000);
        // Page 3 starts ten further down and holds the six oldest, ids 6 to 1, so 19 + 6 = 25.
        TestApp.idleUntil(() -> grid.getAdapter().getItemCount() == 25);
        // Page 4 is empty: a scroll after it arrives says so.
        TestApp.idleUntil(() -> {
            // Each try scrolls up and back to the end so the grid gets a fresh scroll to its last
            // item; it repeats until page 4's empty answer has arrived and a later scroll brings
            // the toast.
            grid.scrollBy(0, -500);
            grid.scrollBy(0, 100000);
            return "No More Wallpapers".equals(ShadowToast.getTextOfLatestToast());
        });
        // The empty page added nothing, so the count stays at 25.
        assertEquals(25, grid.getAdapter().getItemCount());

        menu(R.id.refresh);
        // Refresh starts again from page 1, so the list drops back to ten items, and that page now
        // begins with image 26.
        TestApp.idleUntil(() -> grid.getAdapter().getItemCount() == 10);
        TestApp.idle();
        assertEquals(folder.getName() + "-26", name(0));
    }

    @Test
    public void aFailedLaterPageLoadsOnTheNextScroll() throws Exception {
        File folder = TestApp.images(25);
        server = TestApp.startServer(folder);
        launch();
        TestApp.idleUntil(() -> grid.getAdapter().getItemCount() == 10);
        // Stopping the server after page 1 makes the page 2 request fail.
        TestApp.stop(server);
        grid.scrollBy(0, 100000);
        TestApp.idleUntil(() -> "No route to remote server".equals(snackbarText()));
        // The new process goes into the field so that the @After stop ends it.
        server = TestApp.startServer(folder);
        // Scrolling up and back to the end gives the grid a new scroll to its last item after the
        // failure.
        grid.scrollBy(0, -500);
        grid.scrollBy(0, 100000);
        TestApp.idleUntil(() -> grid.getAdapter().getItemCount() > 10);
        // Exactly 20 means page 2 arrived once: it was neither skipped after the failure nor added
        // twice.
        assertEquals(20, grid.getAdapter().getItemCount());
    }

    @Test
    public void columnButtonFlipsPreferenceIconAndSpan() throws Exception {
        // No server is started, so the field stays null for the @After stop.
        launch();
        // Each Robolectric test starts with fresh preferences, so the first press turns double
        // columns on.
        menu(R.id.action_cols);
        assertTrue(new PrefManager(activity).isDoubleColumnList());
        // The icon is checked by the resource it was created from: after switching to two columns
        // the button shows the wide-column icon.
        assertEquals(R.drawable.ic_wide_col, shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.action_cols).getIcon()).getCreatedFromResId());
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // A second press switches back to a single column.
        menu(R.id.action_cols);
        assertEquals(1, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tapOpensWallpaperOnlyOnceThePreviewLoaded() throws Exception {
        launch();
        // No server runs yet, so the first load fails; waiting for its snackbar lets that failure
        // finish before the server starts.
        TestApp.idleUntil(() -> "No route to remote server".equals(snackbarText()));
        // Three images with ids 1 to 3; image 3 is the newest and so sits at position 0.
        File folder = TestApp.images(3);
        server = TestApp.startServer(folder);
        // The newest image goes once page 1 is in the grid, before its preview is asked for.
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // onChanged fires on every full data change, so this runs more than once, and
                // deleting a file already gone just returns false; the list still names image 3,
                // but the server now answers 404 for its file.
                new File(folder, folder.getName() + "-3.png").delete();
            }
        });
        menu(R.id.refresh);
        // The holder check comes before name(0), which would throw for an unbound position;
        // position 0 shows the load-error text as its name once its preview failed.
        TestApp.idleUntil(() -> grid.getAdapter().getItemCount() == 3 && grid.findViewHolderForAdapterPosition(0) != null
                && name(0).equals(activity.getString(R.string.load_image_error)));
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A tap on the item whose preview failed only shows a toast and starts nothing.
        assertEquals("Preview didn't load", ShadowToast.getTextOfLatestToast());

        // A one-element array lets the lambda below hand back the started intent, since a lambda
        // can only capture effectively final locals.
        Intent[] opened = new Intent[1];
        TestApp.idleUntil(() -> {
            // Item 1, image 2, is tapped again until its preview has loaded and the tap starts an
            // activity; getNextStartedActivity also takes the intent off Robolectric's queue.
            grid.findViewHolderForAdapterPosition(1).itemView.performClick();
            return (opened[0] = shadowOf(activity).getNextStartedActivity()) != null;
        });
        assertEquals(WallpaperActivity.class.getName(), opened[0].getComponent().getClassName());
        // The ImageInfo travels as a serializable extra under the key Zallpaper and carries id 2.
        assertEquals(2, ((ImageInfo) opened[0].getSerializableExtra("Zallpaper")).getId());
        // The tap is also logged as an analytics event hit with category Wallpaper and label 2, in
        // Measurement Protocol parameter form.
        TestApp.idleUntil(() -> TestApp.hitSent("t=event") && TestApp.hitSent("ec=Wallpaper") && TestApp.hitSent("el=2"));
    }

    @Test
    public void offlineOrServerDownShowsSnackbarWhoseRetryLoadsPageOne() throws Exception {
        // The connectivity service comes from the application, the one the restored activity uses,
        // so its shadow can switch the network off and on.
        ConnectivityManager cm = (ConnectivityManager) TestApp.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the same network can be put back after the offline start.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Started again offline from saved state, as after the process was killed: no list yet.
        Bundle state = new Bundle();
        // Launches normally once, only to fill the saved-state bundle.
        TestApp.launch().saveInstanceState(state);
        // A null active network is how the shadow reports being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // setup(state) passes the bundle through creation and restore, so the activity starts as
        // if it had been recreated.
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        View explore = ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0).getView();
        grid = explore.findViewById(R.id.wallpaperView);
        // No idling comes first, so the offline snackbar must already be shown when setup returns.
        assertEquals("No internet connection", snackbarText());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The device is back online but no server runs, so retry now ends with the server-down
        // message instead.
        retry();
        TestApp.idleUntil(() -> "No route to remote server".equals(snackbarText()));

        // Two images, so page 1 has just two items.
        server = TestApp.startServer(TestApp.images(2));
        retry();
        // The null check keeps the condition from throwing while the grid has no adapter yet.
        TestApp.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
    }

    /**
     * Searches from the decor view so that a Snackbar anywhere in the window is found; gives null
     * when none is shown.
     */
    private TextView snackbar(int id) {
        return activity.getWindow().getDecorView().findViewById(id);
    }

    /**
     * Null when no snackbar is shown, which is why callers call equals on the expected text rather
     * than on this result.
     */
    private String snackbarText() {
        TextView text = snackbar(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Throws if no snackbar is shown; the idle afterwards runs the work the action posted.
     */
    private void retry() {
        snackbar(android.support.design.R.id.snackbar_action).performClick();
        TestApp.idle();
    }
}
