/*
 * Reads and clears one boolean in the preferences file; the value is true until cleared.
 */
package com.calnotra.bnewmusicplayer.autil;

import android.content.Context;

/**
 * The "show feedback dialog" flag: on until neverShowFeedbackDialog is called.
 */
public class G_PreferencesUtils {
    /**
     * This is the same file name that Preferences opens, so both classes share one store with
     * different keys.
     */
    private static final String NAME = "preferences";
    private static final String KEY_SHOW_FEEDBACK_DIALOG = "showFeedbackDialog";

    public static boolean isShowFeedbackDialog(Context context) {
        // A null context reports false, so no dialog is shown. neverShowFeedbackDialog has no such
        // check.
        if (context == null) {
            return false;
        }
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY_SHOW_FEEDBACK_DIALOG, true);
    }

    public static void neverShowFeedbackDialog(Context context) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHOW_FEEDBACK_DIALOG, false).apply();
    }
}
