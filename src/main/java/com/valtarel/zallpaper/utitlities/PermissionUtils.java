/*
 * Chooses between asking for read and write storage directly and first explaining why in a
 * snackbar, depending on whether Android says a rationale should be shown for either permission.
 * Both paths end in ActivityCompat.requestPermissions with the same two-permission array, so
 * grantResults index 0 is read and index 1 is write.
 */
package com.valtarel.zallpaper.utitlities;

import android.Manifest;
import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.View;

/**
 * Asks for read and write storage access; the answer reaches the Activity's
 * onRequestPermissionsResult with the given request code.
 */
public class PermissionUtils {

    private static final String[] READ_WRITE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static void requestReadWritePermission(Activity activity, int requestCode, View view, String rationale) {
        // True after an earlier plain denial. False on the first request and after "don't ask
        // again", where the request goes straight to the system.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, READ_WRITE[0])
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, READ_WRITE[1])) {
            requestPermissionRationale(activity, requestCode, view, rationale);
        } else {
            ActivityCompat.requestPermissions(activity, READ_WRITE, requestCode);
        }
    }

    /**
     * An indefinite snackbar explains why, and its action asks again.
     */
    public static void requestPermissionRationale(final Activity activity, final int requestCode, View view, String rationale) {
        // LENGTH_INDEFINITE keeps the snackbar up until its action is tapped or it is dismissed;
        // asking again reuses the same request code.
        Snackbar.make(view, rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(activity, READ_WRITE, requestCode);
                    }
                }).show();
    }
}
