/*
 * Static hub for app configuration and ads. It reads the remote FreeMusic config through
 * G_MyApplication, builds the OkHttp client used for the backend fetch, and picks and drives the
 * interstitial network (Unity through ADUtil, or MAX). It also holds helper checks for region,
 * adb, SIM, name matching and MD5 keys. init must run with the main activity before any show
 * method, because showStart and initAds use mActivity. Every show path funnels into showAd, which
 * rolls popupProbability, and then into showAds, which dispatches on isUnityAds.
 */
package com.calnotra.bnewmusicplayer.autil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.calnotra.bnewmusicplayer.G_MainActivity;
import com.calnotra.bnewmusicplayer.G_MyApplication;
import com.calnotra.bnewmusicplayer.UpdateActivity;
import com.calnotra.bnewmusicplayer.afeedback.FreeMusic;
import com.calnotra.bnewmusicplayer.b_dao.Preferences;

import encrypt.pck.JiaMiEncrypted;

import java.net.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class Constants {
    /**
     * Fixed endpoint that getBackend requests.
     */
    public final static String url = JiaMiEncrypted.configBaseUrl;

    public static G_MainActivity activity;
    private static MaxInterstitialAd interstitialAd;
    /**
     * isUnityAds is written by initAd and read by showAds; isShowTY forces isShowJmd to false.
     */
    public static boolean isStartShow, isLightMode, isEmulator, isUnityAds, isShowTY;
    private static G_MainActivity mActivity;
    private static IAdLoadListener adLoadListener;
    static String[] JMD_IDS = {"f49fa5b7",
            "f5db3eb4",
            "568e92e8",
            "8db01616",
            "f2ad32d4",
            "e6af8dd5",
            "ec0e1ba8",
            "105e2031",
            "ba1de46e",
            "b0568c9a"};


    /**
     * Picks uniformly on each call, so two calls can return different entries.
     */
    public static String getJmd_ID() {
        Random random = new Random();
        int i = random.nextInt(JMD_IDS.length);
        return JMD_IDS[i];
    }


    /**
     * Strips a "(...);" wrapper: "({"a":1});" becomes "{"a":1});" after substring(1), and
     * splitting on ");" keeps "{"a":1}". Input without a leading "(" comes back unchanged. Text is
     * cut at the first ");" even inside the payload.
     */
    public static String getJson(String str) {
        if (str.startsWith("(")) {
            String del = str.substring(1);
            return del.split("\\);")[0];
        }
        return str;
    }

    public static int getPendingFlag() {
        // FLAG_IMMUTABLE exists only from API 23 (M), so older devices get FLAG_UPDATE_CURRENT
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        else
            return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    public static void init(G_MainActivity mainActivity) {
        activity = mainActivity;
        mActivity = mainActivity;
        // Strategy 3 skips ads on the first launch: initAd runs only once isFirst is already
        // false, and isFirst is then cleared for the next launch. Other strategies initialize ads
        // on every call.
        if (getFreeMusic().getStrategyAD() == 3) {
            if (!Preferences.getIns(mainActivity).getIsFirst()) {
                initAd(mainActivity);
            }
            Preferences.getIns(mainActivity).putIsFirst(false);
        } else {
            initAd(mainActivity);
        }

    }

    /**
     * Asynchronous; OkHttp calls the callback on one of its worker threads, not the main thread.
     */
    public static void getBackend(Callback callback) {
        Request request = new Request.Builder().url(url)
                .build();
        getOkhttp().newCall(request).enqueue(callback);
    }

    public static FreeMusic getFreeMusic() {
        return G_MyApplication.Companion.getMFreeMusic();
    }


    /**
     * Builds a new client on each call, with 60-second connect, read and write timeouts and
     * Proxy.NO_PROXY so any system proxy is bypassed.
     */
    public static OkHttpClient getOkhttp() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY);
        // Without the music.server system property, no interceptor is added and requests go to
        // their own host.
        String server = System.getProperty("music.server");
        if (server != null) {
            // Sends every request to the server the setting names, keeping path and query; the
            // original host goes in the Host header.
            builder.addInterceptor(chain -> {
                Request request = chain.request();
                HttpUrl url = request.url();
                HttpUrl target = HttpUrl.get(server).newBuilder().encodedPath(url.encodedPath())
                        .encodedQuery(url.encodedQuery()).build();
                return chain.proceed(request.newBuilder().url(target).header("Host", url.host()).build());
            });
        }
        return builder.build();
    }


    public static void initAd(G_MainActivity mActivity) {
        Constants.mActivity = mActivity;
        // Returns before choosing a network when ads are off, which leaves isUnityAds at its
        // previous value.
        if (!G_MyApplication.Companion.getMFreeMusic().isShowAD()) return;
        // Chooses the ad network: Unity in 1 of 8 calls, otherwise MAX. showAds reads isUnityAds
        // later to pick the same network, and a second initAd call can switch it.
        isUnityAds = ADUtil.generateProbability(8);
        if (isUnityAds) {
            ADUtil.init(mActivity);
        } else {
            initAds();

            // MAX path only: the first successful load calls showStart, and that first load starts
            // 3 seconds after initAds.
            setAdLoadListener(new IAdLoadListener() {
                @Override
                public void onReady() {
                    showStart();
                }
            });
        }


    }

    /**
     * Makes showStart act once per process.
     */
    private static boolean isshow = false;

    /**
     * Acts only for versionJMD 10001. It opens UpdateActivity with isSHOWAD false, then after 2
     * seconds calls showAd, which still rolls the popup probability. new Handler() binds to the
     * calling thread's Looper.
     */
    public static void showStart() {
        if (isshow) return;
        if (G_MyApplication.Companion.getMFreeMusic().getVersionJMD() != 10001) return;
        Intent intent = new Intent(mActivity, UpdateActivity.class);
        intent.putExtra("isSHOWAD", false);
        mActivity.startActivity(intent);
        new Handler().postDelayed(() -> showAd(), 2000);
        isshow = true;
    }

    private static void showAds() {
        if (isUnityAds) {
            ADUtil.showAd();
        } else {
            // Null when the Unity network was chosen or initAds never ran.
            if (interstitialAd == null) {
                return;
            }
            if (interstitialAd.isReady()) {
                interstitialAd.showAd();
            } else {
                // A MAX ad that is not ready starts a load and shows nothing on this call.
                interstitialAd.loadAd();
            }
        }
    }

    private static void initAds() {
        interstitialAd = new MaxInterstitialAd("YOUR_MAX_AD_UNIT_ID", mActivity);      //create an interstitial ad object passing in an ad unit ID and activity reference

        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                Log.e("下载成功", "sdfadsfa");
                if (adLoadListener != null) {
                    adLoadListener.onReady();
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                // Reloads after the ad is dismissed so the next showAds call finds one ready.
                interstitialAd.loadAd();
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                Log.e("下载失败", error.getMessage());
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
            }

            @Override
            public void onAdClicked(MaxAd ad) {
            }
        });

        interstitialAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
            }
        });

        // Delays the first load by 3 seconds after the listeners are attached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                interstitialAd.loadAd();
            }
        }, 3000);

    }

    public static void setAdLoadListener(IAdLoadListener adLoadListener) {
        Constants.adLoadListener = adLoadListener;
    }

    public static void showLocal() {
        // Version 10014 suppresses ads on this path.
        if (G_MyApplication.Companion.getMFreeMusic().getVersionJMD() == 10014) return;
        showAd();
    }

    public static void showDownload() {
        // Version 10015 calls showAds directly, skipping both the probability roll and the
        // isShowAD check that showAd applies.
        if (G_MyApplication.Companion.getMFreeMusic().getVersionJMD() == 10015) {
            showAds();
        } else {
            showAd();
        }
    }


    interface IAdLoadListener {
        void onReady();
    }

    public static void showAd() {
        int popupProbability = Constants.getFreeMusic().getPopupProbability();
        // Read on every call, but only strategy 2 uses it, to hold ads back while the feedback
        // dialog is due.
        boolean showFeedbackDialog = G_PreferencesUtils.isShowFeedbackDialog(G_MyApplication.Companion.getMApplicationContext());
        if (Constants.getFreeMusic().getStrategyAD() == 2) {
            // The probability roll runs first, so it happens even when ads are off.
            if (G_ProbabilityGenerateUtil.INSTANCE.generateProbability(popupProbability) && getFreeMusic().isShowAD() && !showFeedbackDialog) {
                showAds();
            }
        } else {
            if (G_ProbabilityGenerateUtil.INSTANCE.generateProbability(popupProbability) && getFreeMusic().isShowAD()) showAds();
        }
    }


    /**
     * True only for SIM_STATE_READY; any exception during the lookup gives false.
     */
    public static boolean hasSim(Context context) {
        try {
            TelephonyManager mgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            int simState = mgr.getSimState();
            if (simState == TelephonyManager.SIM_STATE_READY) {
                //有sim
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static String getKey(String s) {
        byte[] digest;
        try {
            s += "kgcloudv2";
            // Appends the fixed suffix, then takes MD5 of the string's default-charset bytes,
            // giving 32 lowercase hex digits.
            digest = MessageDigest.getInstance("MD5").digest(s.getBytes());
            StringBuilder result = new StringBuilder();
            for (byte aDigest : digest) {
                String hexString = Integer.toHexString(aDigest & 0xFF);//这里一定要&0xff,保留8位二进制的信息
                // Pads single digits: byte 0x0A gives "a", which becomes "0a", so every byte adds
                // exactly two characters.
                if (hexString.length() == 1) {
                    hexString = '0' + hexString;
                }
                result.append(hexString);
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Returns false as soon as the name matches any configured song entry, and true otherwise,
     * including for an empty list. A hyphenated entry matches only when the name contains every
     * part, because the inner loop stops at the first missing part. For example, entry "foo-bar"
     * matches "Foo Bar Live" but not "foo only". A plain entry matches by substring.
     */
    private static boolean songName(String name) {
        String lowerCase = name.toLowerCase();
        boolean isTrue = true;


        for (String songName : getFreeMusic().getSongNames()) {
            String lowerCaseSongName = songName.toLowerCase();
            if (lowerCaseSongName.contains("-")) {
                String[] split = lowerCaseSongName.split("-");
                for (String string : split) {
                    isTrue = !lowerCase.contains(string);
                    if (isTrue) break;


                }
            } else {
                isTrue = !lowerCase.contains(lowerCaseSongName);

            }

            if (!isTrue) break;
        }
        return isTrue;
    }

    /**
     * Same scheme as songName, but a plain entry needs case-insensitive equality with the whole
     * name, while hyphenated entries still match part by part by substring.
     */
    private static boolean singerName(String name) {
        String lowerCase = name.toLowerCase();
        boolean isTrue = true;


        for (String singerName : getFreeMusic().getSingerNames()) {
            String lowerCaseSingerName = singerName.toLowerCase();
            if (lowerCaseSingerName.contains("-")) {
                String[] split = lowerCaseSingerName.split("-");
                for (String string : split) {
                    isTrue = !lowerCase.contains(string);
                    if (isTrue) break;


                }
            } else {
                isTrue = !lowerCase.equals(lowerCaseSingerName);
            }
            if (!isTrue) break;
        }
        return isTrue;
    }

    /**
     * True means the name matched none of the configured song names.
     */
    public static boolean isMatch(String name) {
        return songName(name);
    }

    /**
     * True means the name matched none of the configured singer names.
     */
    public static boolean isMatchSinger(String name) {
        return singerName(name);
    }


    public static boolean isShowJmd(Context context) {
        // isShowTY overrides all other checks.
        if (isShowTY) return false;
        return isCNorIN(context) || isDebug(context) || isJMD();
    }

    static boolean isJMD() {
        // True when versionJMD is 276 or lower.
        return 276 >= G_MyApplication.Companion.getMFreeMusic().getVersionJMD();

    }

    /**
     * Despite the name, GB counts too. The SIM ISO is compared as a two- or three-letter code, the
     * default locale's country as two letters, and any single hit is enough.
     */
    public static boolean isCNorIN(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simCountry = telephonyManager.getSimCountryIso();
        boolean in = false, cn = false, gb = false;
        String country = Locale.getDefault().getCountry();
        if (simCountry.equalsIgnoreCase("cn") || simCountry.equalsIgnoreCase("chn") || country.equalsIgnoreCase("CN")) {
            cn = true;
        }
        if (simCountry.equalsIgnoreCase("in") || simCountry.equalsIgnoreCase("ind") || country.equalsIgnoreCase("IN")) {
            in = true;
        }
        if (simCountry.equalsIgnoreCase("gb") || simCountry.equalsIgnoreCase("gbr") || country.equalsIgnoreCase("GB")) {
            gb = true;
        }

        return cn || in || gb;
    }



    public static boolean isDebug(Context context) {
        // Reads ADB_ENABLED with a default of 0, so the result is true only when USB debugging is
        // switched on.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) > 0;
    }

    /**
     * Does nothing when the activity is null or no view has focus.
     */
    public static void hideSoftKeyboard(@Nullable Activity activity) {
        if (activity != null) {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

}
