// Stand-in for Unity Ads 4.x: initialization completes, loads report no fill and shows fail as
// not ready, each on the main looper and in the log (tag "UnityAds"). No ad is shown.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UnityAds {
    /**
     * Each enum here has a single constant, while Unity Ads defines more.
     */
    public enum UnityAdsInitializationError {
        INTERNAL_ERROR
    }

    public enum UnityAdsLoadError {
        NO_FILL
    }

    public enum UnityAdsShowError {
        NOT_READY
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The gameId and testMode arguments are ignored, and success is reported every time.
     */
    public static void initialize(Context context, String gameId, boolean testMode,
                                  final IUnityAdsInitializationListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete();
            }
        });
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.w("UnityAds", "load " + placementId + ": no fill");
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill");
            }
        });
    }

    public static void show(Activity activity, final String placementId, final IUnityAdsShowListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.w("UnityAds", "show " + placementId + ": not ready");
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY,
                        "Placement " + placementId + " is not ready");
            }
        });
    }
}
