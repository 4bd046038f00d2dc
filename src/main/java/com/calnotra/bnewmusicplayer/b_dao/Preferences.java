/*
 * Wraps the preferences file with typed access to an index that starts at 0 and a first-launch
 * flag that starts true. getIns builds a new wrapper on each call, and all wrappers read the same
 * file.
 */
package com.calnotra.bnewmusicplayer.b_dao;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Launch counter and first-launch flag, kept in SharedPreferences.
 */
public class Preferences {
    private final SharedPreferences sp;

    private Preferences(Context context) {
        sp = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static Preferences getIns(Context context) {
        return new Preferences(context);
    }

    public int getIndex() {
        return sp.getInt("index", 0);
    }

    public void putIndex(int index) {
        // apply writes to disk in the background, but a following getIndex on the same file
        // already sees the new value.
        sp.edit().putInt("index", index).apply();
    }

    public boolean getIsFirst() {
        return sp.getBoolean("isFirst", true);
    }

    public void putIsFirst(boolean isFirst) {
        sp.edit().putBoolean("isFirst", isFirst).apply();
    }
}
