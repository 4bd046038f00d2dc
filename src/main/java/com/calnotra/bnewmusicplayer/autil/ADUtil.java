/*
 * Wraps Unity Ads for a single interstitial placement. init decodes the game and placement IDs and
 * keeps the placement and activity in static fields. When the remote FreeMusic config allows ads,
 * it also initializes the SDK and preloads that placement. showAd checks the same flag and shows
 * through the stored activity, so init must run first. Each completed show loads the next ad, and
 * all other listener callbacks do nothing.
 */
package com.calnotra.bnewmusicplayer.autil;

import com.calnotra.bnewmusicplayer.G_MainActivity;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import encrypt.encode.Base64Util;

import java.util.Random;

public class ADUtil {
    private static G_MainActivity activity;
    /**
     * Set by init and read by showU3d and both reload listeners.
     */
    private static String pid = "";


    public static void init(G_MainActivity mainActivity) {
        String str1 = "NDM4NDM2Nw==";
        String str2 = "SW50ZXJzdGl0aWFsX0FuZHJvaWQ=";
        String objectId = Base64Util.base64DecodedStr(str1);
        String placementId = Base64Util.base64DecodedStr(str2);
        // Stored before the ad-flag check, so pid and activity are set even when ads are turned
        // off.
        pid = placementId;

        activity = mainActivity;

        if (!Constants.getFreeMusic().isShowAD()) {
            return;
        }
        UnityAds.initialize(mainActivity, objectId, false, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                // Preloads only after the SDK reports it is initialized, so the first show can
                // have an ad ready.
                UnityAds.load(pid, new IUnityAdsLoadListener() {
                    @Override
                    public void onUnityAdsAdLoaded(String placementId) {

                    }

                    @Override
                    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {

                    }
                });


            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {

            }
        });


    }

    /**
     * Gated entry point that returns early when the config turns ads off.
     */
    public static void showAd() {
        if (!Constants.getFreeMusic().isShowAD()) return;
        AdShow();
    }


    /**
     * Shows without checking isShowAD; showAd is the entry point that applies the check.
     */
    public static void AdShow() {

        showU3d();
    }


    /**
     * Returns true with chance 1/maxValue. nextInt gives 0..maxValue-1 and only 0 counts, so
     * maxValue 8 gives 1 in 8. A maxValue below 1 makes nextInt throw IllegalArgumentException.
     */
    public static boolean generateProbability(int maxValue) {
        Random random = new Random();
        int rand = random.nextInt(maxValue);
        return (0 == rand);
    }

    private static void showU3d() {
        UnityAds.show(activity, pid, new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {

            }

            @Override
            public void onUnityAdsShowStart(String placementId) {

            }

            @Override
            public void onUnityAdsShowClick(String placementId) {

            }

            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                // Reloads after every completed show so the next showAd call has an ad available.
                UnityAds.load(pid, new IUnityAdsLoadListener() {
                    @Override
                    public void onUnityAdsAdLoaded(String placementId) {

                    }

                    @Override
                    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {

                    }
                });
            }
        });
    }
}
