/*
 * Shows one wallpaper full screen, either from a local file path or from a server ImageInfo, and
 * keeps the decoded Bitmap in a field that both menu actions use. For a file the bitmap is decoded
 * at once. For a server image it becomes non-null only when the NetworkImageView observer reports
 * success. Saving checks write permission first and asks through PermissionUtils if needed; the
 * grant comes back through onRequestPermissionsResult, which then calls saveWallpaper. Setting the
 * wallpaper hands the same bitmap to WallpaperManager.
 */
package com.valtarel.zallpaper.activities;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.valtarel.zallpaper.R;
import com.valtarel.zallpaper.adapter.WallpaperAdapterDisk;
import com.valtarel.zallpaper.model.ImageInfo;
import com.valtarel.zallpaper.network.VolleySingleton;
import com.valtarel.zallpaper.utitlities.PermissionUtils;
import com.valtarel.zallpaper.utitlities.Utility;
import com.valtarel.zallpaper.views.NetworkImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows one wallpaper full screen: a server image (extra "Zallpaper") or a saved file (the extras
 * of WallpaperAdapterDisk). A server image can be saved, and either can be set as the wallpaper.
 */
public class WallpaperActivity extends AppCompatActivity {
    private static final String TAG = WallpaperActivity.class.getSimpleName();
    /**
     * Ties the permission answer back to the save action.
     */
    private static final int SAVE_WALLPAPER_PERMISSIONS = 2002;

    private NetworkImageView imageView;
    /**
     * Non-null only for server images; it also decides whether the save item is shown.
     */
    private ImageInfo imageInfo;
    /**
     * Stays null until the image is available, and also when decodeFile cannot read the file.
     */
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);
        imageView = (NetworkImageView) findViewById(R.id.wallpaper_image);

        // The disk adapter marks its intents with its own class name. Any other intent, including
        // one without that extra, is treated as a server image.
        if (WallpaperAdapterDisk.class.getSimpleName().equals(getIntent().getStringExtra(WallpaperAdapterDisk.ADAPTER_NAME))) {
            bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra(WallpaperAdapterDisk.IMAGE_LOCATION));
            imageView.setImageBitmap(bitmap);
        } else {
            // Callers must put an ImageInfo under "Zallpaper", because getName is called on it
            // straight away.
            imageInfo = (ImageInfo) getIntent().getSerializableExtra("Zallpaper");
            setTitle(imageInfo.getName());
            imageView.setImageUrl(imageInfo.getUrl_high(), VolleySingleton.getInstance().getImageLoader());
            imageView.setErrorImageResId(R.drawable.placeholder);
            imageView.setResponseObserver(new NetworkImageView.ResponseObserver() {
                @Override
                public void onError() {
                }

                @Override
                public void onSuccess(Bitmap response) {
                    // Kept in the field so that both menu actions work on the exact bitmap shown;
                    // an error leaves it null.
                    bitmap = response;
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wallpaper, menu);
        // Saved files are already on the device.
        menu.findItem(R.id.action_save).setVisible(imageInfo != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Guards both actions: before the server image arrives, or after a failed decode, there is
        // nothing to save or set.
        if (bitmap == null) {
            Toast.makeText(this, "Wallpaper didn't load", Toast.LENGTH_SHORT).show();
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_save:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The image view anchors the rationale snackbar. The answer returns to
                    // onRequestPermissionsResult carrying SAVE_WALLPAPER_PERMISSIONS.
                    PermissionUtils.requestReadWritePermission(this, SAVE_WALLPAPER_PERMISSIONS, imageView, getString(R.string.permission_read_rationale));
                } else {
                    saveWallpaper();
                }
                return true;
            case R.id.action_set_wallpaper:
                try {
                    // On IOException the failure is only logged, and no toast is shown.
                    WallpaperManager.getInstance(this).setBitmap(bitmap);
                    Toast.makeText(this, R.string.wallpaper_set, Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    Log.e(TAG, "Setting the wallpaper failed", e);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result decides, and PermissionUtils puts the read permission first. A
        // denial, or the empty arrays of an interrupted request, does nothing.
        if (requestCode == SAVE_WALLPAPER_PERMISSIONS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveWallpaper();
        }
    }

    /**
     * Writes the image and its 300x300 thumbnail where Utility.getImageFiles finds them.
     */
    private void saveWallpaper() {
        // The file is named after the server id, so saving the same wallpaper again overwrites the
        // same file.
        File image = new File(Utility.getAppDirectory(), imageInfo.getId() + ".jpg");
        File thumb = Utility.getThumbnailFile(image);
        // Creating the .thumbnails folder also creates the app folder above it, which the image
        // file needs.
        thumb.getParentFile().mkdirs();
        try (FileOutputStream imageOut = new FileOutputStream(image);
             FileOutputStream thumbOut = new FileOutputStream(thumb)) {
            // The full image is written as JPEG at quality 95. The thumbnail is center-cropped to
            // 300 by 300 and written at 90. try-with-resources closes both streams even if a write
            // fails.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, imageOut);
            ThumbnailUtils.extractThumbnail(bitmap, 300, 300).compress(Bitmap.CompressFormat.JPEG, 90, thumbOut);
            Toast.makeText(this, R.string.wallpaper_saved, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.e(TAG, "Saving the wallpaper failed", e);
        }
    }
}
