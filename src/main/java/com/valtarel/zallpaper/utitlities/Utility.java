/*
 * Static helpers shared by the screens and the sync: a connectivity check, two JSON parsers that
 * turn the wallpaper server's and Unsplash's arrays into ImageInfo lists, and the file layout of
 * saved wallpapers. Saving and listing agree on that layout through getAppDirectory and
 * getThumbnailFile, which put each thumbnail under the same file name inside the folder's
 * .thumbnails subfolder.
 */
package com.valtarel.zallpaper.utitlities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.valtarel.zallpaper.model.ImageData;
import com.valtarel.zallpaper.model.ImageInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class Utility {

    private static final FileFilter IMAGE_FILES = new FileFilter() {
        @Override
        public boolean accept(File file) {
            // Accepts only regular files whose lower-cased name ends in .jpg, .jpeg, .png or
            // .webp, so "A.JPG" passes. The .thumbnails folder is a directory and is skipped.
            return file.isFile() && file.getName().toLowerCase().matches(".*\\.(jpe?g|png|webp)");
        }
    };

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no network at all. A network that exists but
        // is not connected also gives false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The wallpaper server's items, in order: {"id", "name", "url_low", "url_high"}.
     */
    public static ArrayList<ImageInfo> parseJson(JSONArray response) throws JSONException {
        ArrayList<ImageInfo> wallpapers = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            JSONObject item = response.getJSONObject(i);
            // getInt and getString throw JSONException on a missing key, so one bad item fails the
            // whole list.
            wallpapers.add(new ImageInfo(item.getInt("id"), item.getString("name"),
                    item.getString("url_low"), item.getString("url_high")));
        }
        return wallpapers;
    }

    /**
     * Unsplash's photo list. Its ids are strings, so each item gets an id that falls with its
     * position after the offset items already shown; later pages then hold lower ids.
     */
    public static ArrayList<ImageInfo> parseJsonUnsplash(JSONArray response, int offset) throws JSONException {
        ArrayList<ImageInfo> wallpapers = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            JSONObject item = response.getJSONObject(i);
            JSONObject urls = item.getJSONObject("urls");
            // Example: with offset 30, the third item (i = 2) gets Integer.MAX_VALUE - 32, so ids
            // keep falling from page to page. The photographer's name becomes the title, and small
            // and full become the low and high URLs.
            wallpapers.add(new ImageInfo(Integer.MAX_VALUE - offset - i, item.getJSONObject("user").getString("name"),
                    urls.getString("small"), urls.getString("full")));
        }
        return wallpapers;
    }

    /**
     * The folder of saved wallpapers on external storage; thumbnails sit in its ".thumbnails".
     */
    public static File getAppDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Zallpaper");
    }

    public static File getThumbnailFile(File image) {
        // Example: Zallpaper/42.jpg maps to Zallpaper/.thumbnails/42.jpg.
        return new File(new File(image.getParentFile(), ".thumbnails"), image.getName());
    }

    public static boolean hasImageFiles(File directory) {
        File[] files = directory.listFiles(IMAGE_FILES);
        // listFiles returns null when the directory is missing or unreadable, and that counts as
        // empty.
        return files != null && files.length > 0;
    }

    public static ArrayList<ImageData> getImageFiles() {
        ArrayList<ImageData> images = new ArrayList<>();
        // The order follows listFiles, which is not guaranteed, so the list order can differ
        // between runs or devices.
        File[] files = getAppDirectory().listFiles(IMAGE_FILES);
        if (files != null) {
            for (File file : files) {
                images.add(new ImageData(file.getAbsolutePath(), getThumbnailFile(file).getAbsolutePath()));
            }
        }
        return images;
    }
}
