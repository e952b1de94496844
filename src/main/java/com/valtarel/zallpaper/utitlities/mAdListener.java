/*
 * Keeps one AdView and sets it to GONE, not INVISIBLE, on a failure, so a banner without an ad
 * takes up no layout space; the error code is ignored.
 */
package com.valtarel.zallpaper.utitlities;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

/**
 * Shows the banner once an ad has loaded and hides it when none could be loaded.
 */
public class mAdListener extends AdListener {

    private AdView mAdView;

    public mAdListener(AdView adView) {
        mAdView = adView;
    }

    @Override
    public void onAdLoaded() {
        mAdView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        mAdView.setVisibility(View.GONE);
    }
}
