/*
 * Shows the wallpapers saved in the app directory as a grid, once storage permissions are granted.
 * Every resume rechecks read and write permission. If either is missing, it requests them;
 * otherwise it shows the grid filled from the image files, or an empty-state layout when there are
 * none. A banner ad loads half a second after each resume. The column count comes from a shared
 * preference together with the screen orientation, and a menu item flips that preference and
 * rebuilds the layout. A granted permission result reloads the list; a denial leads either to a
 * rationale or to a snackbar that opens the app's settings page.
 */
package com.valtarel.zallpaper.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valtarel.zallpaper.R;
import com.valtarel.zallpaper.adapter.WallpaperAdapterDisk;
import com.valtarel.zallpaper.application.ZallpaperApplication;
import com.valtarel.zallpaper.model.ImageData;
import com.valtarel.zallpaper.utitlities.PermissionUtils;
import com.valtarel.zallpaper.utitlities.PrefManager;
import com.valtarel.zallpaper.utitlities.Utility;
import com.valtarel.zallpaper.utitlities.mAdListener;

import java.util.ArrayList;

public class DownloadedFragment extends Fragment {


    /**
     * Request codes that tell the settings-screen launch apart from the storage permission
     * request.
     */
    private static final int REQUEST_PERMISSION_SETTING = 2000;
    private static final int ZALLPAPER_ACCESS_WALLPAPERS_PERMISSIONS = 2001;

    private Context mContext;
    private RecyclerView recyclerView;
    private WallpaperAdapterDisk wallpaperAdapter;
    private Tracker mTracker;
    private String screenName;
    private PrefManager pm;
    private GridLayoutManager gm;
    private CoordinatorLayout parentLayout;
    private AdRequest adRequest;
    private AdView mAdView;
    private RelativeLayout noDataLayout;

    public DownloadedFragment() {
        // Required empty public constructor
    }

    public static DownloadedFragment newInstance() {
        DownloadedFragment fragment = new DownloadedFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_downloaded, container, false);
        // Keeps this fragment instance across configuration changes such as rotation.
        setRetainInstance(true);

        screenName = getString(R.string.zallpaper_downloaded_screen);
        parentLayout = (CoordinatorLayout) rootView.findViewById(R.id.coordinateLayout);
        noDataLayout = (RelativeLayout) rootView.findViewById(R.id.no_data_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.wallpaperView);

        // Stored in a field because onOptionsItemSelected toggles this same PrefManager.
        pm = new PrefManager(getContext());
        int col;
        int orientation = getResources().getConfiguration().orientation;
        // Landscape shows one more column than portrait: double gives 3 in landscape and 2 in
        // portrait, and single gives 2 in landscape and 1 in portrait.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            col = pm.isDoubleColumnList() ? 3 : 2;
        } else {
            col = pm.isDoubleColumnList() ? 2 : 1;
        }
        // mContext is already set here because onAttach runs before onCreateView.
        gm = new GridLayoutManager(mContext, col);
        recyclerView.setLayoutManager(gm);
        // Starts empty; updateAdapter fills it from onResume.
        wallpaperAdapter = new WallpaperAdapterDisk(getContext(), new ArrayList<ImageData>());

        recyclerView.setAdapter(wallpaperAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        mAdView = (AdView) rootView.findViewById(R.id.downloaded_adView);
        mAdView.setAdListener(new mAdListener(mAdView));
        return rootView;
    }

    public void updateAdapter() {
        // Both read and write permission must be granted before the directory is listed.
        int writePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED
                || readPermission != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.requestReadWritePermission(getActivity(), ZALLPAPER_ACCESS_WALLPAPERS_PERMISSIONS, parentLayout, getString(R.string.permission_read_rationale));
        } else {
            // With no image files, the grid is hidden and the empty-state layout is shown instead
            // of an empty list.
            if (!Utility.hasImageFiles(Utility.getAppDirectory())) {
                recyclerView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                wallpaperAdapter.updateList(Utility.getImageFiles());
            }

        }


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Context saved here is used by the permission checks, the layout manager and the menu.
        mContext = context;

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onStart() {
        super.onStart();

        // The screen name was set in onCreateView, which runs before onStart, so each start
        // reports this screen.
        mTracker = ZallpaperApplication.getInstance().getDefaultTracker();

        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume so the list reflects files saved while the user was away, and so
        // permissions are checked again after a visit to settings.
        updateAdapter();
        adRequest = new AdRequest.Builder().build();
        // A fresh ad request is built on each resume and loaded 500 ms later on the view's message
        // queue.
        mAdView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdView.loadAd(adRequest);
            }
        }, 500);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the menu callbacks below are never called.
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_downloaded_frag, menu);
        super.onCreateOptionsMenu(menu, inflater);
        PrefManager pm = new PrefManager(mContext);
        // The icon shows the current preference: wide when two or more columns are used, narrow
        // otherwise.
        if (pm.isDoubleColumnList()) {
            menu.findItem(R.id.action_cols_downloaded).setIcon(R.drawable.ic_wide_col);
        } else {
            menu.findItem(R.id.action_cols_downloaded).setIcon(R.drawable.ic_narrow_col);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_cols_downloaded:
                int col;
                // Flips the stored preference and its icon, then works out the new column count
                // with the same orientation rule used in onCreateView.
                if (pm.isDoubleColumnList()) {
                    pm.setIsDoubleColumnList(false);
                    item.setIcon(R.drawable.ic_narrow_col);
                } else {
                    pm.setIsDoubleColumnList(true);
                    item.setIcon(R.drawable.ic_wide_col);
                }
                int orientation = getResources().getConfiguration().orientation;

                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    col = pm.isDoubleColumnList() ? 3 : 2;
                } else {
                    col = pm.isDoubleColumnList() ? 2 : 1;
                }
                // A new layout manager is installed so the grid is laid out again with the new
                // column count.
                gm = new GridLayoutManager(mContext, col);
                recyclerView.setLayoutManager(gm);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Results for other request codes are ignored.
        switch (requestCode) {
            case ZALLPAPER_ACCESS_WALLPAPERS_PERMISSIONS:
                // Only the first result is checked. An interrupted request has no results.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateAdapter();
                } else if (grantResults.length > 0) {
                    // When the system will no longer show a rationale, as after the user chose not
                    // to be asked again, only the settings page can grant the permission, so a
                    // persistent snackbar links there.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                        Snackbar
                                .make(parentLayout, R.string.permission_warning_write_read_rationale, Snackbar.LENGTH_INDEFINITE)
                                .setAction("GRANT", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Opens this app's own details page in the system
                                        // settings, identified by its package name.
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                                        intent.setData(uri);
                                        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                                    }
                                }).show();
                    } else {
                        // Otherwise the helper shows the rationale again for the same request
                        // code.
                        PermissionUtils.requestPermissionRationale(getActivity(), ZALLPAPER_ACCESS_WALLPAPERS_PERMISSIONS, parentLayout, getString(R.string.permission_warning_write_read_rationale));
                    }
                }
                break;
        }
    }


}
