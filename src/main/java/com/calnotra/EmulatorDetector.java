/*
 * Decides from the Build fingerprint, model, manufacturer, brand, device and product strings
 * whether the app runs on an emulator. A caller gets an instance through with and then calls
 * detectSimple, which runs the check at once on the calling thread and passes the result straight
 * to the listener.
 */
package com.calnotra;

import android.content.Context;
import android.os.Build;

/**
 * Tells whether the app runs on an emulator, from the Build fields.
 */
public class EmulatorDetector {

    public interface OnEmulatorDetectorListener {
        void onResult(boolean isEmulator);
    }

    private final Context mContext;

    private EmulatorDetector(Context context) {
        mContext = context;
    }

    public static EmulatorDetector with(Context context) {
        return new EmulatorDetector(context);
    }

    public void detectSimple(OnEmulatorDetectorListener listener) {
        listener.onResult(isEmulator());
    }

    private static boolean isEmulator() {
        // One match among these tests is enough, except the brand and device pair, where both must
        // start with generic to count.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }
}
