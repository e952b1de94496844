/*
 * Displays a grid of remote wallpaper previews. Each item loads its low-resolution URL through a
 * shared Volley image loader into a custom network image view and shows the item's name over a
 * translucent strip. When a load succeeds, the image slides up into place and the strip is
 * recolored from the bitmap's vibrant palette swatch. A position-keyed table records which
 * previews have finished loading: updateList resets it for a new list, and addDataList marks
 * appended entries as not loaded. A tap opens the detail screen only for a loaded position, and an
 * analytics event is sent first.
 */
package com.valtarel.zallpaper.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valtarel.zallpaper.R;
import com.valtarel.zallpaper.activities.WallpaperActivity;
import com.valtarel.zallpaper.application.ZallpaperApplication;
import com.valtarel.zallpaper.model.ImageInfo;
import com.valtarel.zallpaper.network.VolleySingleton;
import com.valtarel.zallpaper.views.NetworkImageView;

import java.util.ArrayList;
import java.util.Hashtable;

public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallHolder> {

    /**
     * Static, so every adapter instance shares one list, and each constructor call replaces it
     * with a new empty list.
     */
    private static ArrayList<ImageInfo> images;
    private VolleySingleton volleySingleton;
    private Context mContext;
    private ImageLoader imageLoader;
    private Tracker mTracker;
    /**
     * Maps an adapter position to whether its preview has had its first successful load animated;
     * entries are only created by updateList and addDataList, and onClick reads them.
     */
    private Hashtable<Integer, Boolean> isImageLoaded = new Hashtable<>();

    public WallpaperAdapter(Context context) {
        mContext = context;
        images = new ArrayList<>();
        volleySingleton = VolleySingleton.getInstance();
        imageLoader = volleySingleton.getImageLoader();
        mTracker = ZallpaperApplication.getInstance().getDefaultTracker();

    }

    @Override
    public WallHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.wallpaper_list_item_grid, parent, false);
        return new WallHolder(view);
    }

    @Override
    public void onBindViewHolder(final WallHolder holder, int position) {
        holder.imageView.setImageUrl(images.get(position).getUrl_low(), imageLoader);
        // The strip color is reset on every bind because holders are recycled, and an earlier
        // onSuccess may have tinted this strip with another item's swatch.
        holder.textView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.black_50_transparent));
        holder.imageView.setErrorImageResId(R.drawable.placeholder);
        holder.textView.setText(String.valueOf(images.get(position).getName()));

                // The observer is replaced at each bind so its callbacks update this holder's
                // current item rather than an item the holder showed before.
                holder.imageView.setResponseObserver(new NetworkImageView.ResponseObserver() {
            @Override
            public void onError() {
                holder.imageView.setImageResource(R.drawable.placeholder);
                holder.textView.setText(R.string.load_image_error);
                // An alpha of 106 out of 255 leaves the strip about 42% opaque, matching the
                // palette branch below.
                holder.textView.getBackground().setAlpha(106);
            }

            @Override
            public void onSuccess(Bitmap response) {
                // The slide-in runs at most once per position: only when the position has an entry
                // that is still false, after which the entry is set to true; positions without an
                // entry never animate and stay unmarked.
                if (isImageLoaded.containsKey(holder.getAdapterPosition())) {
                    if (!isImageLoaded.get(holder.getAdapterPosition())) {
                        // The image starts one full view height below its place and moves back to
                        // 0, so a 300 px tall item travels from 300 to 0 and the overshoot carries
                        // it slightly past before settling, over 400 ms.
                        ObjectAnimator animator = ObjectAnimator.ofFloat(holder.imageView, "translationY", holder.imageView.getHeight(), 0);
                        animator.setInterpolator(new OvershootInterpolator());
                        animator.setDuration(400);
                        animator.start();
                        isImageLoaded.put(holder.getAdapterPosition(), true);
                    }
                }

                // The palette is generated asynchronously; if the bitmap has no vibrant swatch,
                // the strip keeps the color set during binding.
                Palette.from(response).generate(new Palette.PaletteAsyncListener() {
                    public void onGenerated(Palette palette) {
                        // Get the "vibrant" color swatch based on the bitmap
                        Palette.Swatch vibrant =
                                palette.getVibrantSwatch();
                        if (vibrant != null) {
                            // Set the background color of the title based on the vibrant color
                            holder.textView.setBackgroundColor(vibrant.getRgb());

                            // Keep the title background semi-transparent
                            holder.textView.getBackground().setAlpha(106);

                        }
                    }
                });

            }
        });

    }

    /**
     * Replaces the list and marks each position 0 to size-1 as not loaded. For example, 20 items
     * give keys 0 to 19, so every preview animates on its first successful load.
     */
    public void updateList(ArrayList<ImageInfo> wallpapers) {
        this.images = wallpapers;
        isImageLoaded.clear();
        for (int i = 0; i < images.size(); i++)
            isImageLoaded.put(i, false);
        notifyDataSetChanged();
    }

    /**
     * Requires a non-empty current list, since the last element's id is read first and stays fixed
     * for the whole loop. Only entries with a lower id are appended. For example, with a last id
     * of 50 and incoming ids 52, 49 and 48, only 49 and 48 are added.
     */
    public void addDataList(ArrayList<ImageInfo> wallpapers) {
        int lastId = images.get(images.size() - 1).getId();
        for (int i = 0; i < wallpapers.size(); i++) {
            if (lastId > wallpapers.get(i).getId()) {
                images.add(wallpapers.get(i));
                // Each append is announced at its new last index and then marked as not loaded, so
                // the new item can animate and is not yet clickable.
                notifyItemInserted(images.size() - 1);
                isImageLoaded.put(images.size() - 1, false);
            }
        }
    }


    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Inner, not static, so the holder reads the adapter's list, load table and context directly.
     */
    public class WallHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private NetworkImageView imageView;
        private TextView textView;

        public WallHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            imageView = (NetworkImageView) itemView.findViewById(R.id.item_image);
            textView = (TextView) itemView.findViewById(R.id.item_name);
        }

        @Override
        public void onClick(View v) {
            // Opens the detail screen only after this position's preview has loaded; otherwise a
            // short toast is shown.
            if (isImageLoaded.get(getAdapterPosition())) {
                Intent i = new Intent(mContext, WallpaperActivity.class);
                ImageInfo img = images.get(getAdapterPosition());
                // Passing the ImageInfo object as an extra requires it to be Serializable or
                // Parcelable.
                i.putExtra("Zallpaper", img);

                // Records the tap as an event labeled with the image id before the activity
                // starts.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(mContext.getString(R.string.wallpaperAdapterCategory))
                        .setAction(mContext.getString(R.string.itemClickAction))
                        .setLabel(String.valueOf(img.getId()))
                        .build());

                mContext.startActivity(i);
            } else {
                Toast.makeText(mContext, "Preview didn't load", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
