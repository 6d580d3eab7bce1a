package com.vallenia.util;

import android.util.Log;

import java.util.HashMap;

/**
 * Vallenia-specific logging methods and consistent LOG_TAG
 *
 */
public class ValleniaLog {
    public static final String LOG_TAG = "-VALLENIA-";
    private static HashMap<Integer, String> ANDROID_VERSIONS = null;

    public static void d (String msg) {Log.d(LOG_TAG, msg); }
    public static void e (String msg, Throwable thr) {
        if(thr != null) {
            Log.e(LOG_TAG, msg, thr);
        } else {
            e(msg);
        }
    }
    public static void e (String msg) {Log.e(LOG_TAG, msg); }
    public static void logDeviceInfo(){
        // lazily build the SDK level to release name lookup
        if(ANDROID_VERSIONS==null) {
            ANDROID_VERSIONS = new HashMap<>();
            ANDROID_VERSIONS.put(1, "Base");
            ANDROID_VERSIONS.put(16, "Jelly Bean");
            ANDROID_VERSIONS.put(17, "Jelly Bean MR-1");
            ANDROID_VERSIONS.put(18, "Jelly Bean MR-2");
            ANDROID_VERSIONS.put(19, "Kitkat");
            ANDROID_VERSIONS.put(20, "Kitkat Watch");
            ANDROID_VERSIONS.put(21, "Lollipop");
            ANDROID_VERSIONS.put(22, "Lollipop MR-1");
            ANDROID_VERSIONS.put(23, "Marshmallow");
            ANDROID_VERSIONS.put(24, "Nougat");
            ANDROID_VERSIONS.put(25, "Nougat MR-1");
        }

        StringBuilder buffy = new StringBuilder();

        buffy.append("Device:       ").append(android.os.Build.DEVICE);
        buffy.append("\nBrand:        ").append(android.os.Build.BRAND);
        buffy.append("\nManufacturer: ").append(android.os.Build.MANUFACTURER);
        buffy.append("\nModel:        ").append(android.os.Build.MODEL);
        buffy.append("\nProduct:      ").append(android.os.Build.PRODUCT);
        buffy.append("\nSDK Version:  ").append(android.os.Build.VERSION.SDK_INT);

        String versionName = ANDROID_VERSIONS.get(android.os.Build.VERSION.SDK_INT);
        if(versionName==null){
            versionName="Unknown";
        }
        buffy.append("\nSDK Name:     ").append(versionName);
        buffy.append("\nRelease:      ").append(android.os.Build.VERSION.RELEASE);

        d("Device Info:");
        d("\n############\n"+buffy.toString()+"\n############");
    }
}
