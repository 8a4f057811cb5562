/*
 * Gathers identifiers and environment facts of the device and the host app: an install id (the
 * Android id, or a generated one kept in the gzyx_device.pref preferences), the IMEI, the wlan0
 * MAC and the first non-loopback IPv4 address, build and version strings, connectivity and its
 * kind, screen metrics and manifest meta-data. Every method is static and is called on its own,
 * with no order between them. Only getUniqueId writes anything, and only the first time it has to
 * generate an id. Lookups that can fail catch the failure and return "" or null rather than
 * throwing.
 */
package com.melrolor.sdk.api.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * Device and app facts sent with every request.
 */
public class DeviceInfo {

    /**
     * A stable id of this install: the Android id, or else a random id kept in preferences.
     * Never empty, since SdkPreferences also takes it as the key of its stored data.
     */
    public static String getUniqueId(Context context) {
        String id = getAndroidId(context);
        // Falls back when the platform gives null or "" for the Android id; the generated id is
        // stored once and returned on later calls for as long as the Android id stays empty.
        if (TextUtils.isEmpty(id)) {
            SharedPreferences pref = context.getSharedPreferences("gzyx_device.pref", Context.MODE_PRIVATE);
            id = pref.getString("unique_id", null);
            if (TextUtils.isEmpty(id)) {
                // A random UUID with its four dashes removed leaves 32 hex characters.
                id = UUID.randomUUID().toString().replace("-", "");
                // apply() writes to disk in the background, but the in-memory preferences already
                // hold the value, so the next call finds it.
                pref.edit().putString("unique_id", id).apply();
            }
        }
        return id;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The IMEI where the phone permission allows it (read by the tracking SDK's DeviceInfo), else "".
     */
    public static String getImei(Context context) {
        String imei = cn.sydania.ads.gtch.google.com.playmadsdk.device.DeviceInfo.getImei(context);
        return imei == null ? "" : imei;
    }

    /**
     * The MAC address of wlan0 read from the network interfaces, else "".
     */
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0 counts, in any case; the first match ends the
                // method, with "" when it reports no hardware address.
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // %02X prints a byte as two uppercase hex digits, a negative byte as its
                    // unsigned value, so {0x02, (byte) 0xAB} builds "02:AB:" before the trailing
                    // colon goes.
                    sb.append(String.format("%02X:", b));
                }
                // An empty address array leaves no colon to remove, and the method returns "".
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The first IPv4 address of the device that is not the loopback, else "".
     */
    public static String getIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // A 4-byte address is IPv4, and 16-byte IPv6 addresses are skipped; the result
                    // depends on the order in which the interfaces are listed.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager is treated like having no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 0 no network, 1 WIFI, 2 WAP, 3 NET.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        // For a connected network that is not Wi-Fi, extra info containing "wap" in any case gives
        // 2; empty or other text gives 3.
        String extra = info.getExtraInfo();
        if (!TextUtils.isEmpty(extra) && extra.toLowerCase().contains("wap")) {
            return 2;
        }
        return 3;
    }

    public static int dpToPx(Resources resources, float dp) {
        // applyDimension multiplies dp by the display density and the cast truncates, so 10 dp at
        // density 1.5 gives 15 and 1 dp gives 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static String getScreenInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // One labelled line with the width x height in pixels, the density and the densityDpi,
        // ending in a newline.
        return "屏幕：" + dm.widthPixels + "x" + dm.heightPixels + "，密度：" + dm.density + "，dpi：" + dm.densityDpi + "\n";
    }

    /**
     * A value of the application's meta-data as text, or null when it is absent.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Checking get(key) makes an absent key return null; String.valueOf turns a non-text
            // value such as an integer 1001 into "1001".
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
