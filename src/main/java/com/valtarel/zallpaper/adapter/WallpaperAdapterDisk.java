/*
 * Displays a grid of wallpapers stored on the device, built from a list of ImageData entries. Each
 * item shows its saved thumbnail file if that file exists. Otherwise the full image is decoded and
 * center-cropped to 300 by 300 during binding. A tap starts the detail activity with this
 * adapter's class name, the image path and the thumbnail path as extras, stored under the key
 * constants declared here.
 */
package com.valtarel.zallpaper.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valtarel.zallpaper.R;
import com.valtarel.zallpaper.activities.WallpaperActivity;
import com.valtarel.zallpaper.model.ImageData;

import java.io.File;
import java.util.ArrayList;

public class WallpaperAdapterDisk extends RecyclerView.Adapter<WallpaperAdapterDisk.WallHolder> {


    /**
     * Keys for the extras that onClick puts on the detail intent.
     */
    public final static String ADAPTER_NAME = "ADAPTER_NAME";
    public final static String IMAGE_LOCATION = "IMAGE_LOCATION";
    public final static String THUMB_LOCATION = "THUMB_LOCATION";

    private Context mContext;
    private ArrayList<ImageData> images;

    public WallpaperAdapterDisk(Context context, ArrayList<ImageData> images) {
        this.mContext = context;
        // The caller's list is kept by reference, so changes made to it later are seen but not
        // announced to the view.
        this.images = images;
    }

    @Override
    public WallHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.wallpaper_list_item_grid_local, parent, false);
        return new WallHolder(view);
    }

    @Override
    public void onBindViewHolder(WallHolder holder, int position) {
        File thumb = new File(images.get(position).getThumbnailLocation());
        // The stored thumbnail path may name a file that is absent; in that case the full image is
        // decoded instead.
        if (thumb.exists()) {
            holder.imageView.setImageBitmap(BitmapFactory.decodeFile(thumb.getAbsolutePath()));
        } else {
            // The full image is decoded on every bind that takes this branch, and extractThumbnail
            // scales and center-crops it to 300 by 300.
            Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(images.get(position).getImageLocation()), 300, 300);
            holder.imageView.setImageBitmap(ThumbImage);
        }
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public void updateList(ArrayList<ImageData> wallpapers) {
        this.images = wallpapers;
        // Swaps the whole list and redraws every item, since no finer change information is kept.
        notifyDataSetChanged();
    }

    public class WallHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imageView;

        public WallHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            imageView = (ImageView) itemView.findViewById(R.id.item_image);
        }

        @Override
        public void onClick(View v) {
            Intent i = new Intent(mContext, WallpaperActivity.class);
            String img = images.get(getAdapterPosition()).getImageLocation();
            // The value is the simple class name, WallpaperAdapterDisk, which identifies the
            // source of the launch.
            i.putExtra(ADAPTER_NAME, WallpaperAdapterDisk.class.getSimpleName());
            i.putExtra(IMAGE_LOCATION, img);
            i.putExtra(THUMB_LOCATION, images.get(getAdapterPosition()).getThumbnailLocation());

            mContext.startActivity(i);
        }
    }

}
