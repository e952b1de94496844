/*
 * setImageUrl stores the URL and the loader and asks for a layout. Each onLayout then calls
 * loadImageIfNecessary, which starts an ImageLoader request once the view has a size and the URL
 * differs from the one already requested. The listener shows the bitmap or the error image and
 * reports to the observer; a cache hit that arrives during layout is deferred with post. Detaching
 * cancels the request and clears the image, so a reattached view loads again.
 */
package com.valtarel.zallpaper.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * An ImageView that loads its URL through Volley's ImageLoader once it is laid out, and tells a
 * ResponseObserver whether the bitmap arrived.
 */
public class NetworkImageView extends ImageView {

    public interface ResponseObserver {
        void onError();

        void onSuccess(Bitmap bitmap);
    }

    private String mUrl;
    private int mErrorImageId;
    private ImageLoader mImageLoader;
    /**
     * The current request. Its URL is compared to skip duplicate loads, and null means no request
     * is held.
     */
    private ImageLoader.ImageContainer mImageContainer;
    private ResponseObserver mObserver;

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only records the URL: the load starts in the next layout pass, so the error image and the
     * observer set after this call are the ones used.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        mUrl = url;
        mImageLoader = imageLoader;
        requestLayout();
    }

    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    public void setResponseObserver(ResponseObserver observer) {
        mObserver = observer;
    }

    private void loadImageIfNecessary(final boolean isInLayoutPass) {
        // A view that is zero by zero waits for a later layout. A layout repeated with the same
        // URL does nothing.
        if (mUrl == null || (getWidth() == 0 && getHeight() == 0)
                || (mImageContainer != null && mUrl.equals(mImageContainer.getRequestUrl()))) {
            return;
        }
        if (mImageContainer != null) {
            // A new URL cancels the previous request and blanks the view, so the old image does
            // not stay up while the new one loads.
            mImageContainer.cancelRequest();
            setImageBitmap(null);
        }
        mImageContainer = mImageLoader.get(mUrl, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 0 means no error image was set, so the view keeps whatever it already shows.
                if (mErrorImageId != 0) {
                    setImageResource(mErrorImageId);
                }
                if (mObserver != null) {
                    mObserver.onError();
                }
            }

            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                // A cached bitmap arrives during layout: hand it on after the layout pass.
                if (isImmediate && isInLayoutPass) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Replayed with isImmediate set to false, so this branch does not post
                            // a second time.
                            onResponse(response, false);
                        }
                    });
                    return;
                }
                // ImageLoader's immediate call on a cache miss carries a null bitmap and is
                // skipped; the real bitmap comes in a later onResponse.
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                    if (mObserver != null) {
                        mObserver.onSuccess(response.getBitmap());
                    }
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on every layout, so the first pass with a real size starts the download.
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            setImageBitmap(null);
            // Clearing the container lets onLayout start a fresh request if the view is attached
            // again.
            mImageContainer = null;
        }
        super.onDetachedFromWindow();
    }
}
