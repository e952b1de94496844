/*
 * Wraps one private SharedPreferences file. Each accessor reads or writes a single key, with false
 * and 0 as the defaults before anything is stored. Writes use apply, so they show in memory at
 * once and reach disk in the background.
 */
package com.valtarel.zallpaper.utitlities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: the grid's column mode and the newest wallpaper id seen.
 */
public class PrefManager {

    private static final String PREF_NAME = "zallpaper_prefs";
    private static final String IS_DOUBLE_COLUMN_LIST = "isDoubleColumnList";
    private static final String LAST_ITEM_ID = "lastItemId";

    private SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isDoubleColumnList() {
        return pref.getBoolean(IS_DOUBLE_COLUMN_LIST, false);
    }

    public void setIsDoubleColumnList(boolean isDoubleColumnList) {
        pref.edit().putBoolean(IS_DOUBLE_COLUMN_LIST, isDoubleColumnList).apply();
    }

    public int getLastItemId() {
        // Returns 0 before any id is stored, so the sync adapter treats any positive first id as
        // new.
        return pref.getInt(LAST_ITEM_ID, 0);
    }

    public void setLastItemId(int lastItemId) {
        pref.edit().putInt(LAST_ITEM_ID, lastItemId).apply();
    }
}
