/*
 * Checks what a plain launch of the app sets up: the two tabs and their fragments in order, a sync
 * account with automatic and periodic sync, the current tab's menu, and analytics screen views.
 */
package com.valtarel.zallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;

import com.valtarel.zallpaper.fragments.DownloadedFragment;
import com.valtarel.zallpaper.fragments.ExploreFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTwoTabsAndSetsUpTheSync() throws Exception {
        // Launches the manifest's launcher activity with all permissions granted.
        Activity activity = TestApp.launch().get();

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals("Explore", tabs.getTabAt(0).getText());
        assertEquals("Downloaded", tabs.getTabAt(1).getText());
        // Fragment order matches tab order, which ExploreFragmentTest relies on when it takes
        // fragment 0 as Explore.
        List<?> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        assertTrue(fragments.get(0) instanceof ExploreFragment);
        assertTrue(fragments.get(1) instanceof DownloadedFragment);

        Account[] accounts = AccountManager.get(activity).getAccountsByType(activity.getString(R.string.sync_account_type));
        // Exactly one account of the sync type must exist after a launch.
        assertEquals(1, accounts.length);
        String authority = activity.getString(R.string.content_authority);
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], authority));
        // Exactly one periodic sync is registered for that account and authority.
        assertEquals(1, ContentResolver.getPeriodicSyncs(accounts[0], authority).size());

        // The action bar shows the current tab's menu; analytics sends both tabs' screen views.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_cols));
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_cols_downloaded));
        // Screen views are found in the dry-run log by their cd parameter, the screen name.
        TestApp.idleUntil(() -> TestApp.hitSent("cd=Explore") && TestApp.hitSent("cd=Downloaded"));
    }
}
