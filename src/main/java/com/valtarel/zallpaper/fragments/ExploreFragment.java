/*
 * Shows a grid of wallpapers that are fetched page by page as JSON arrays through Volley, and asks
 * for the next page as the user scrolls near the end of the list. syncWallpapersBegin cancels the
 * requests tagged with TAG and resets paging to page 1. syncWallpapersPage moves to the next page,
 * and syncWallpapers builds the URL and queues the request. In the response callback, page 1
 * replaces the adapter's list and any later page is appended to it. The scroll listener and the
 * callbacks share pageNo, isLoading and isMorePresent to allow one page request at a time and to
 * stop once a page comes back empty. A stored preference and the screen orientation set the number
 * of grid columns, and network failures show a snackbar whose Retry starts again from page 1.
 */
package com.valtarel.zallpaper.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.wang.avi.AVLoadingIndicatorView;
import com.valtarel.zallpaper.R;
import com.valtarel.zallpaper.adapter.WallpaperAdapter;
import com.valtarel.zallpaper.application.ZallpaperApplication;
import com.valtarel.zallpaper.model.ImageInfo;
import com.valtarel.zallpaper.network.VolleySingleton;
import com.valtarel.zallpaper.utitlities.PrefManager;
import com.valtarel.zallpaper.utitlities.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ExploreFragment extends Fragment {
    private static final String TAG = ExploreFragment.class.getSimpleName();
    PrefManager prefManager;
    /**
     * Picks the source: 1 selects the unsplash-named URL and parseJsonUnsplash, and any other
     * value selects the zallpaper URL and parseJson. Nothing in this class changes it from 0.
     */
    private int mToggle = 0;
    private ArrayList<ImageInfo> wallpapers;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private WallpaperAdapter wallpaperAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set only in onAttach. The adapter, the layout manager and the connectivity checks all read
     * it, so it must be set before onCreateView runs.
     */
    private Context mContext;
    private String screenName;
    private Tracker tracker;
    /**
     * The page last requested. syncWallpapersBegin sets it to 1, syncWallpapersPage increments it
     * before each request, and the error callback steps it back.
     */
    private int pageNo;
    /**
     * Cleared when a later page parses to an empty list, after which syncWallpapersPage only shows
     * a toast. Only syncWallpapersBegin sets it back to true.
     */
    private boolean isMorePresent;
    private boolean isLoading;
    private Snackbar snackbar;
    private AVLoadingIndicatorView loaderView;

    public static ExploreFragment newInstance() {
        ExploreFragment fragment = new ExploreFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // for menu option in fragments
        setHasOptionsMenu(true);
        // With the instance retained across configuration changes, fields such as wallpaperAdapter
        // survive rotation. onCreateView can then reuse the loaded list instead of fetching it
        // again.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_explore, container, false);

        screenName = getString(R.string.zallpaper_explore_screen);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.wallpaperView);
        loaderView = (AVLoadingIndicatorView) rootView.findViewById(R.id.avLoadingIndicatorView);

        // On a fresh creation, the paging flags start clean and page 1 is requested with the
        // full-screen loader shown.
        if (savedInstanceState == null) {
            isMorePresent = true;
            isLoading = false;
            wallpaperAdapter = new WallpaperAdapter(mContext);
            syncWallpapersBegin(true);
        }
        // If state was restored but no adapter exists, fetch page 1 again. syncWallpapers creates
        // the adapter when it is null and attaches it to the list.
        if (wallpaperAdapter == null) {
            syncWallpapersBegin(true);
        }

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
                syncWallpapersBegin(false);
            }
        });

        prefManager = new PrefManager(getContext());

        // Landscape uses 3 columns when the double-column preference is on and 2 when it is off;
        // portrait uses 2 or 1. For example, portrait with the preference off gives a single
        // column.
        int col;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (prefManager.isDoubleColumnList()) {
                col = 3;
            } else {
                col = 2;
            }
        } else {
            if (prefManager.isDoubleColumnList()) {
                col = 2;
            } else {
                col = 1;
            }
        }

        layoutManager = new GridLayoutManager(mContext, col);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(wallpaperAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Installs the listener that asks for further pages; it reads positions from this layout
        // manager.
        onScrollListHandler(recyclerView, layoutManager);

        return rootView;
    }

    private void onScrollListHandler(RecyclerView recyclerView, final GridLayoutManager gridLayoutManager) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls (dy > 0) over a non-empty list can start loading the next
                // page.
                if (dy > 0) {
                    if (wallpaperAdapter.getItemCount() != 0) {
                        int lastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition();

                        int size_list = wallpaperAdapter.getItemCount();

                        // Loading starts once the last visible item is within the final seven
                        // positions. With 20 items, pos is 13, so the next page is requested as
                        // soon as index 13 comes into view.
                        int pos = size_list - 7;

                        // findLastVisibleItemPosition returns -1 when no item is laid out.
                        // isLoading allows one request at a time; it is cleared when a later page
                        // arrives, when a request fails, or by syncWallpapersBegin.
                        if (lastVisibleItemPosition >= pos &&
                                lastVisibleItemPosition != -1 && !isLoading) {
                            isLoading = true;
                            syncWallpapersPage();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetched here so that onResume, which runs after onStart, can send the screen-view hit
        // under the name read in onCreateView.
        tracker = ZallpaperApplication.getInstance().getDefaultTracker();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen view is sent on every resume, not only on the first display.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // Inflate options menu layout resource
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_explore_frag, menu);
        super.onCreateOptionsMenu(menu, inflater);


        // setting icon for toggle switch
        PrefManager prefManager = new PrefManager(getActivity());
        // The icon reflects the stored preference: ic_wide_col for double columns and
        // ic_narrow_col otherwise.
        if (prefManager.isDoubleColumnList()) {
            menu.findItem(R.id.action_cols).setIcon(R.drawable.ic_wide_col);
        } else {
            menu.findItem(R.id.action_cols).setIcon(R.drawable.ic_narrow_col);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_cols:

                // Flips the stored preference and swaps the icon to match, then recomputes the
                // column count with the same rule used in onCreateView.
                if (prefManager.isDoubleColumnList()) {
                    prefManager.setIsDoubleColumnList(false);
                    item.setIcon(R.drawable.ic_narrow_col);
                } else {
                    prefManager.setIsDoubleColumnList(true);
                    item.setIcon(R.drawable.ic_wide_col);
                }

                int col;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (prefManager.isDoubleColumnList()) {
                        col = 3;
                    } else {
                        col = 2;
                    }
                } else {
                    if (prefManager.isDoubleColumnList()) {
                        col = 2;
                    } else {
                        col = 1;
                    }
                }

                // A new layout manager is needed to change the span count. The scroll listener is
                // added again with this manager so that its last-visible-position checks read the
                // current layout.
                layoutManager = new GridLayoutManager(mContext, col);
                recyclerView.setLayoutManager(layoutManager);
                onScrollListHandler(recyclerView, layoutManager);

                break;
            case R.id.refresh:
                // The swipe indicator is turned on by hand because this refresh does not come from
                // a swipe gesture. Restarting with false keeps the full-screen loader hidden.
                swipeRefreshLayout.setRefreshing(true);
                syncWallpapersBegin(false);
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * pageNo is incremented before the request so that a failure can step it back. For example,
     * after page 2 the next call requests page 3.
     */
    public void syncWallpapersPage() {
        if (isMorePresent) {
            pageNo++;
            Log.i(TAG, "new page = " + pageNo);
            syncWallpapers(pageNo);
        } else {
            // In this branch isLoading is left as the caller set it.
            Toast.makeText(mContext, "No More Wallpapers", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restarts paging at page 1, dropping the pages still on their way. The full-screen loader
     * shows only on first load; refreshes use the swipe indicator.
     */
    public void syncWallpapersBegin(boolean isFirstTime) {
        // Cancelling the requests tagged with TAG stops an older page from arriving late and
        // appending to the list that page 1 is about to replace.
        VolleySingleton.getInstance().getRequestQueue().cancelAll(TAG);
        pageNo = 1;
        isLoading = false;
        isMorePresent = true;
        if (isFirstTime) {
            startAnim();
        } else {
            stopAnim();
        }
        syncWallpapers(pageNo);
    }

    public void syncWallpapers(final int page) {
        // When offline, no request is queued; the snackbar is shown and both loading indicators
        // are hidden.
        if (Utility.isConnectedToInternet(mContext)) {
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
            wallpapers = new ArrayList<>();
            // Creates the adapter when none exists yet, as in the restored-state path of
            // onCreateView, and attaches it to the list.
            if (wallpaperAdapter == null) {
                wallpaperAdapter = new WallpaperAdapter(mContext);
                recyclerView.setAdapter(wallpaperAdapter);
            }
            String url;
            if (mToggle == 1) {
                url = getString(R.string.media_url_usplash_api);
            } else {
                url = getString(R.string.media_url_zallpaper);
            }

            // The page is added as an &page= parameter; for example, page 3 appends "&page=3".
            url = url + "&page=" + page;
            JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            Log.d(TAG, "Response received from server.");
                            // Any successful response hides both the swipe indicator and the
                            // full-screen loader, whichever one was showing.
                            swipeRefreshLayout.setRefreshing(false);
                            stopAnim();

                            try {
                                if (mToggle == 1) {
                                    // The Unsplash parser receives the adapter's current item
                                    // count as its second argument.
                                    wallpapers = Utility.parseJsonUnsplash(response, wallpaperAdapter.getItemCount());
                                } else {
                                    wallpapers = Utility.parseJson(response);
                                }

                                // Later pages are appended, or they end paging when empty. Page 1
                                // replaces the whole list, which also clears old entries on
                                // refresh.
                                if (page > 1) {
                                    if (wallpapers.size() > 0) {
                                        Log.d(TAG, "Wallpaper Size = " + wallpapers.size());
                                        wallpaperAdapter.addDataList(wallpapers);
                                    } else {
                                        isMorePresent = false;
                                    }
                                    // Cleared after an empty page too, so a further scroll can
                                    // tell that there are no more.
                                    isLoading = false;
                                } else {
                                    wallpaperAdapter.updateList(wallpapers);
                                    if (!wallpapers.isEmpty()) {
                                        // The first item's id is recorded only when page 1 is
                                        // non-empty, because get(0) on an empty list would throw.
                                        prefManager.setLastItemId(wallpapers.get(0).getId());
                                        Log.d(TAG, "LastId = " + prefManager.getLastItemId());
                                    }
                                }
                            } catch (JSONException e) {
                                // A parse failure clears isLoading so that scrolling can trigger
                                // another request. pageNo keeps the failed page's number here.
                                isLoading = false;
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    stopAnim();
                    swipeRefreshLayout.setRefreshing(false);
                    isLoading = false;
                    // The failed page is asked for again on the next scroll.
                    if (page > 1) {
                        // For example, if page 4 fails, pageNo becomes 3, and the next
                        // syncWallpapersPage increments it back to 4.
                        pageNo = page - 1;
                    }
                    // mContext is set only in onAttach; without it, no snackbar is shown.
                    if (mContext != null) {
                        // Connectivity is checked again to choose between an offline message and
                        // an unreachable-server message.
                        if (!Utility.isConnectedToInternet(mContext)) {
                            showNetworkStatusSnackbar("No internet Connection");
                        } else {
                            showNetworkStatusSnackbar("No route to remote server");
                        }
                    }
                }
            });
            // The tag is what lets syncWallpapersBegin cancel this request.
            request.setTag(TAG);
            VolleySingleton.getInstance().getRequestQueue().add(request);

        } else {
            showNetworkStatusSnackbar("No internet connection");
            swipeRefreshLayout.setRefreshing(false);
            stopAnim();
        }
    }

    private void startAnim() {
        loaderView.setVisibility(View.VISIBLE);
    }

    private void stopAnim() {
        loaderView.setVisibility(View.GONE);
    }

    private void showNetworkStatusSnackbar(String message) {
        // The snackbar is anchored to the list and stays until it is dismissed. Either a later
        // online syncWallpapers call or the Retry action dismisses it.
        snackbar = Snackbar.make(recyclerView, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Retry", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry restarts from page 1 and shows the swipe indicator rather than the
                // full-screen loader.
                swipeRefreshLayout.setRefreshing(true);
                syncWallpapersBegin(false);
            }
        });
        snackbar.show();
    }
}
