/*
 * Keeps one eagerly created instance holding the application context taken from whatever context
 * init receives. The context stays null until init has run, and storing the application context
 * avoids holding on to an activity.
 */
package com.calnotra.bnewmusicplayer.aplayview;

import android.content.Context;

/**
 * Process-wide holder of the application context for cover loading.
 */
public class G_CoverLoader {
    private static final G_CoverLoader INSTANCE = new G_CoverLoader();
    private Context mContext;

    private G_CoverLoader() {
    }

    public static G_CoverLoader getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }
}
