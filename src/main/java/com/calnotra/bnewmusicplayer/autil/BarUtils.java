/*
 * Switches the status bar between dark and light icons by toggling one system UI flag.
 */
package com.calnotra.bnewmusicplayer.autil;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public class BarUtils {

    /**
     * Light mode gives dark status bar icons (API 23+).
     */
    public static void setStatusBarLightMode(Activity activity, boolean isLightMode) {
        // The flag exists only from API 23, so below that nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();
            // Reads the current flags and changes only the light-status-bar bit, keeping any other
            // flags set elsewhere.
            int vis = decorView.getSystemUiVisibility();
            if (isLightMode) {
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(vis);
        }
    }
}
