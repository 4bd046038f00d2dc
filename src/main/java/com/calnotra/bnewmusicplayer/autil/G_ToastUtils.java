/*
 * Shows fixed English messages as short toasts through one shared helper.
 */
package com.calnotra.bnewmusicplayer.autil;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts. A null Context shows nothing.
 */
public class G_ToastUtils {

    public static void commonToast(Context context, String message) {
        // Every helper goes through commonToast, so this one check covers them all.
        if (context == null) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void playingSongError(Context context) {
        commonToast(context, "This song can not be played, please choose another one");
    }

    public static void sourceExceptionToast(Context context) {
        commonToast(context, "The song file does not exist");
    }

    public static void playingSongToast(Context context, String songName) {
        // For example, Hello gives "Playing: Hello", and a null name prints as null.
        commonToast(context, "Playing: " + songName);
    }
}
