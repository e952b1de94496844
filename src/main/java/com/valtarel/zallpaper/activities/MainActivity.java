/*
 * Hosts a two-page ViewPager with the Explore and Downloaded fragments, and links a TabLayout to
 * it so the tabs show the page titles and follow swipes. Each time the activity is created it also
 * registers the periodic sync. Permission answers that reach the activity are passed on to every
 * fragment the support manager holds, so each fragment must pick out its own request code.
 */
package com.valtarel.zallpaper.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.valtarel.zallpaper.R;
import com.valtarel.zallpaper.fragments.DownloadedFragment;
import com.valtarel.zallpaper.fragments.ExploreFragment;
import com.valtarel.zallpaper.sync.ZallpaperSyncAdapter;

/**
 * The launcher: the Explore and Downloaded tabs. It also sets up the background sync.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is Explore and any other position is Downloaded; getCount limits
                // positions to 0 and 1. FragmentPagerAdapter calls getItem only when no fragment
                // exists yet for that position.
                return position == 0 ? ExploreFragment.newInstance() : DownloadedFragment.newInstance();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_explore : R.string.tab_downloaded);
            }
        });
        ((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);

        // This runs on every creation, rotation included, so it must cope with the account already
        // existing.
        ZallpaperSyncAdapter.initializeSyncAdapter(this);
    }

    /**
     * The fragments ask for permissions through this Activity, so the answer is handed on to them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every attached fragment gets every result, not only the fragment that asked.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
