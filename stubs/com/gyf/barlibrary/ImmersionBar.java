// Stand-in for gyf's ImmersionBar (barlibrary 2.x): with(Activity) and destroy(), doing nothing.
package com.gyf.barlibrary;

import android.app.Activity;

public class ImmersionBar {
    private ImmersionBar() {
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar();
    }

    public void destroy() {
    }
}
