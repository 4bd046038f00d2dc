// Stand-in for ironSource's IronSource: the activity lifecycle hooks, doing nothing.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
