package com.melrolor.weblib.util;

import android.os.Build;

/**
 * Tells from the build properties whether the app runs on an emulator, where the X5 engine is
 * neither set up nor used.
 */
public class EnvUtil {

    public static boolean isEmulator() {
        // A single match is enough. Brand and device only count when both start with "generic".
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    /**
     * X5 is off exactly when the device looks like an emulator.
     */
    public static boolean isX5Disabled() {
        return isEmulator();
    }
}
